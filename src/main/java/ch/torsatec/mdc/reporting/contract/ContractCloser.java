/*
 * Closes a standard contract on the device. It looks the contract up by server id and refuses to
 * close it when its type or state forbid it or a signature is needed. Missing position quantities
 * are set to zero, then every position and the contract are validated, and the open positions are
 * closed before the contract through provider calls. Refusals caused by contract type, signature
 * or validation put a message in front of the contract's comment. Whatever the outcome, including
 * early returns and exceptions, the finally block requests a forced contract sync.
 */
package ch.torsatec.mdc.reporting.contract;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;

import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.Need;
import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.contracts.Contracts.Contract;
import ch.torsatec.mdc.provider.contracts.Contracts.Contract.ContractState;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.provider.tasks.LoadContractTask.ContractData;
import ch.torsatec.mdc.provider.tasks.LoadPositionTask;
import ch.torsatec.mdc.provider.tasks.LoadPositionTask.PositionData;
import ch.torsatec.mdc.reporting.R;
import ch.torsatec.mdc.reporting.position.Validation;

import java.util.ArrayList;
import java.util.List;

/**
 * closes a contract
 */
public class ContractCloser {
	private static final String TAG = ContractCloser.class.getSimpleName();

	/**
	 * Closes the contract with the given server id and requests a contract sync afterwards.
	 *
	 * @param serverId server id of the contract
	 * @param context
	 */
	public static void closeContract(String serverId, Context context) {
		Cursor cursor = null;
		try {
			// Only the local _ID is fetched; if several rows share the server id, the first one
			// returned is used.
			cursor = context.getContentResolver().query(Contract.CONTENT_URI, new String[]{BaseColumns._ID}, "serverId = ?", new String[]{serverId}, null);
			// An unknown server id only logs and returns, but the finally block still requests the
			// sync.
			if (!cursor.moveToNext()) {
				Log.w(TAG, "no contract " + serverId);

				return;
			}
			Uri contractUri = ContentUris.withAppendedId(Contract.CONTENT_URI, cursor.getLong(0));
			ContractData contractData = LoadContractTask.getContractData(contractUri, context);
			// The null type check must come first because the report type check below dereferences
			// it; these cases are only logged and leave no message on the contract.
			if (contractData.getContractType() == null || contractData.getContractState() == ContractState.CLOSED ||
					contractData.getContractState() == ContractState.CANCELED ||
					contractData.getContractState() == ContractState.LOCKED) {
				Log.w(TAG, "invalid contractState");
				return;
			}
			if (contractData.getContractType().getReportType() != ReportType.STANDARD) {
				addMessageToContract(contractUri, context, context.getResources().getString(R.string.closer_invalid_contracttype));
				return;
			}
			// A REQUIRED signature always blocks closing, any other need asks the provider's
			// checkSignatureRequired method, and a contract without a signature config is never
			// blocked here.
			ConfigData cdata = contractData.getConfigValues().getWithEditor(ConfigEditor.SIGNATURE_IMG);
			boolean hasSignature = false;
			if (cdata != null) {
				if (cdata.getNeed() == Need.REQUIRED) {
					hasSignature = true;
				} else {
					// check if needs signature...
					Bundle bundle = new Bundle();
					bundle.putParcelable("uri", contractUri);
					Bundle result = context.getContentResolver().call(contractUri, "checkSignatureRequired", null, bundle);
					hasSignature = result.getBoolean("needsSignature");
				}
			}
			if (hasSignature) {
				// contract needs a signature, don't close...
				addMessageToContract(contractUri, context, context.getResources().getString(R.string.closer_signature_required));
				return;
			}
			// no signature needed, close it...
			PositionData[] positionDatas = LoadPositionTask.getPositions(contractData.getContractUri(), context);
			boolean changed = false;
			for (PositionData pos : positionDatas) {
				// positions without quantity to 0 if not already set
				if (pos.getQuantity() == null) {
					ContentValues cv = new ContentValues();
					cv.put("quantity", 0D);
					context.getContentResolver().update(pos.getPositionUri(), cv, null, null);
					changed = true;
				}
			}
			// Positions are reloaded only after an update, so validation works on the stored
			// values.
			if (changed) {
				// reload if changed...
				positionDatas = LoadPositionTask.getPositions(contractData.getContractUri(), context);
			}
			StringBuilder errors = new StringBuilder();
			boolean valid = true;
			List<Uri> positionUrisToClose = new ArrayList<>();

			// validate positions and collect the valid open ones to close.
			for (PositionData pos : positionDatas) {
				// Every position is validated even after a failure, so errors collects the message
				// of each invalid position, each prefixed with its product name and a colon.
				Validation.Result pvalidation = Validation.validate(pos.getProduct().getName() + ":", pos, contractData, context);
				if (!pvalidation.isValid) {
					errors.append(pvalidation.message);
					valid = false;
				} else if (pos.getPositionState() == Contracts.Position.PositionState.OPEN) {
					positionUrisToClose.add(pos.getPositionUri());
				}
			}
			// If any position fails, nothing is closed, not even the valid open positions.
			if (!valid) {
				// error with positions in contract
				addMessageToContract(contractUri, context, context.getResources().getString(R.string.closer_validation_failure) + "\n" + errors.toString());
				return;
			}
			// close the open positions, then the contract...
			ContentValues contractValues = new ContentValues();
			// Positions are closed one by one through the provider's close method, before the
			// contract-level validation runs, so they stay closed even if that validation fails.
			for(Uri uri : positionUrisToClose) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("uri", uri);
				context.getContentResolver().call(uri, "close", null, bundle);
			}
			ValidationResult result = StandardValidation.validateContract(contractData, context);
			if (!result.isValid()) {
				addMessageToContract(contractUri, context, context.getResources().getString(R.string.closer_validation_failure) + "\n" + result.getMessage());
				return;
			}
			Bundle bundle = new Bundle();
			bundle.putParcelable("uri", contractData.getContractUri());
			context.getContentResolver().call(contractData.getContractUri(), "close", null, bundle);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
			// always sync contracts, whatever the outcome
			Account[] accounts = AccountManager.get(context).getAccountsByType("ch.torsatec.account");
			if (accounts.length > 0) {
				Account account = accounts[0];
				Bundle syncExtras = new Bundle();
				syncExtras.putBoolean("force", true);
				syncExtras.putBoolean("do_not_retry", true);
				ContentResolver.requestSync(account, "ch.torsatec.content.contract", syncExtras);
			}
		}
	}


	/**
	 * Puts the new message, followed by a newline, in front of any existing comment, so the newest
	 * message comes first; a null comment is simply replaced by the message.
	 */
	private static void addMessageToContract(Uri contractUri, Context context, String message) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(contractUri, new String[]{"comment"}, null, null, null);
			// The result of moveToNext is not checked, so this relies on the contract row
			// existing.
			cursor.moveToNext();
			if (!cursor.isNull(0)) {
				message = message + "\n" + cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}
		ContentValues cv = new ContentValues();
		cv.put("comment", message);
		context.getContentResolver().update(contractUri, cv, null, null);
	}
}
