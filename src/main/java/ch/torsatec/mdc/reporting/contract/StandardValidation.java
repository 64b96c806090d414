/*
 * Checks a loaded contract and collects localized error messages, one per line, into a
 * ValidationResult whose flag is true only when no message was added. Run as an AsyncTask, it
 * first rejects a missing contract, one without a type, or a closed, canceled or locked one,
 * returning false with no message. It then calls the static validateContract, which can also be
 * called directly. That method queries the content resolver for the contract's positions and their
 * products, then checks position states, each config value according to its editor, the interval
 * begin/end order, and the work time against the position quantities.
 */
package ch.torsatec.mdc.reporting.contract;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;

import ch.torsatec.common.mdcinterface.ConfigEditor;
import ch.torsatec.common.mdcinterface.Need;
import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.tasks.ConfigData;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.reporting.R;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public abstract class StandardValidation extends AsyncTask<LoadContractTask.ContractData, Void, ValidationResult> {

	private final Context context;

	/**
	 * Config values with these GPS and signature editors are exempt from the required-value check
	 * in the general branch.
	 */
	private static Set<ConfigEditor> SYSTEM_EDITORS = new HashSet<ConfigEditor>();
	
	/**
	 * Config types in this set also skip the required-value check.
	 */
	private static Set<String> IGNORE_CONFIG = new HashSet<String>();
	
	static {
		SYSTEM_EDITORS.add(ConfigEditor.GPS_LATITUDE);
		SYSTEM_EDITORS.add(ConfigEditor.GPS_LONGITUDE);
		SYSTEM_EDITORS.add(ConfigEditor.SIGNATURE_IMG);
		SYSTEM_EDITORS.add(ConfigEditor.SIGNATURE_SIGNER);
		SYSTEM_EDITORS.add(ConfigEditor.SIGNATURE_IMG2);
		SYSTEM_EDITORS.add(ConfigEditor.SIGNATURE_SIGNER2);
		SYSTEM_EDITORS.add(ConfigEditor.SIGNATURE_TIME);
		
		IGNORE_CONFIG.add("equipment");
	}
	
	protected StandardValidation(Context context) {
		super();
		this.context = context;
	}

	@Override
	protected ValidationResult doInBackground(LoadContractTask.ContractData... params) {
		// Only the first parameter is used.
		LoadContractTask.ContractData cd = params != null && params.length > 0 ? params[0] : null;
		StringBuilder errors = new StringBuilder();
		if (cd == null || cd.getContractType() == null || cd.getContractState() == Contracts.Contract.ContractState.CLOSED 
				|| cd.getContractState() == Contracts.Contract.ContractState.CANCELED|| cd.getContractState() == Contracts.Contract.ContractState.LOCKED) {
			return new ValidationResult(false, errors);
		}

		return validateContract(cd, context);
	}

	public static ValidationResult validateContract(ch.torsatec.mdc.provider.tasks.LoadContractTask.ContractData cd, Context con) {
		return validateContract(cd, con, false);
	}
	
	/**
	 * When noPositionCheck is true, the position state query is skipped; the work-time check still
	 * reads positions.
	 */
	public static ValidationResult validateContract(ch.torsatec.mdc.provider.tasks.LoadContractTask.ContractData cd, Context con, boolean noPositionCheck) {
		StringBuilder errors= new StringBuilder();
		
		Cursor c = null;
		Context context = con;
		// Without a context no string or query is possible, so it returns early with a fixed
		// message.
		if (context == null) {
			errors.append("No Context");
			return new ValidationResult(false, errors);
		}

	
		if (!noPositionCheck) {
			try {
				c = context.getContentResolver().query(ch.torsatec.mdc.provider.contracts.Contracts.Position.contentUri(cd.getContractUri()),
					new String[] { BaseColumns._ID, "positionState" }, null, null, null);
				boolean found = false;
				boolean closed = false;
				while (c.moveToNext()) {
					found = true;
					ch.torsatec.mdc.provider.contracts.Contracts.Position.PositionState ps = ch.torsatec.mdc.provider.contracts.Contracts.Position.PositionState.values()[c
							.getInt(1)];
					// For report types other than STANDARD, SCHEDULED and ROUTE_POSITION, a
					// position pending product choice sets the flag. For those three types, any
					// position that is not CLOSED sets it. The first hit ends the loop.
					if (cd.getContractType().getReportType() != ReportType.STANDARD
							&& cd.getContractType().getReportType() != ReportType.SCHEDULED
							&& cd.getContractType().getReportType() != ReportType.ROUTE_POSITION
								  ? ps == ch.torsatec.mdc.provider.contracts.Contracts.Position.PositionState.PENDING_PRODUCT_CHOICE
								  : ps != ch.torsatec.mdc.provider.contracts.Contracts.Position.PositionState.CLOSED) {
						closed = true;
						break;
					}
				}
				// These missing-position checks are independent, so one contract can get the same
				// line more than once; for example a SCHEDULED type with a classification id gets
				// two.
				if (!found && cd.getContractType().getProductClassificationId() != null) {
					errors.append(context.getString(R.string.err_no_position) + "\n");
				}
				if (!found && cd.getContractType().getReportType() == ReportType.ANIMAL_WEIGHTING) {
					errors.append(context.getString(R.string.err_no_position) + "\n");
				}
				if (!found && (cd.getContractType().getReportType() == ReportType.SCHEDULED || cd.getContractType().getReportType() == ReportType.ROUTE_POSITION)) {
					errors.append(context.getString(R.string.err_no_position) + "\n");
				}
				if (closed) {
					errors.append(context.getString(R.string.err_no_position) + "\n");
				}
			} finally {
				try {
					c.close();
				} catch (Exception ex) {
				}
			}
		}

		for (ConfigData cdata : cd.getConfigValues().getAll()) {
			if (cdata.getConfigEditor() == ConfigEditor.THIRDPARTY) {
				// For third-party entries, the requirement is met by the contract's carrier id,
				// not by the config value.
				if (cdata.getNeed() == Need.REQUIRED && cd.getCarrierId() == null) {
					errors.append(context.getString(R.string.err_required_value_missing, cdata.getLabel() != null ? cdata.getLabel() : cdata.getConfigType()));
					errors.append('\n');
				}
			} else if (cdata.getConfigEditor() == ConfigEditor.STANDARD_COMMENT) {
				// The comment editor checks the contract's own comment; min/max length apply only
				// when a comment exists.
				String comment = cd.getComment();
				if (cdata.getNeed() == Need.REQUIRED && comment == null) {
					errors.append(context.getString(R.string.err_required_value_missing, cdata.getLabel() != null ? cdata.getLabel() : cdata.getConfigType()));
					errors.append('\n');
				}
				if (comment != null) {
					if (cdata.getMinLen() != null && comment.length() < cdata.getMinLen()) {
						errors.append(context.getString(R.string.err_minlen, cdata.getLabel() != null ? cdata.getLabel() : cdata.getConfigType(), cdata.getMinLen()));
						errors.append('\n');
					}
					if (cdata.getMaxLen() != null && comment.length() > cdata.getMaxLen()) {
						errors.append(context.getString(R.string.err_maxlen, cdata.getLabel() != null ? cdata.getLabel() : cdata.getConfigType(), cdata.getMaxLen()));
						errors.append('\n');
					}
				}
			} else {
				// Whether a value is required is decided per report type of the contract.
				if (!SYSTEM_EDITORS.contains(cdata.getConfigEditor()) && !IGNORE_CONFIG.contains(cdata.getConfigType())  && cdata.getNeed(cd.getContractType().getReportType()) == Need.REQUIRED && cdata.getValue() == null) {
					errors.append(context.getString(R.string.err_required_value_missing, cdata.getLabel() != null ? cdata.getLabel() : cdata.getConfigType()));
					errors.append('\n');
				}
				// minLen means length for strings and the minimum value for Integer and Double.
				// For example, with minLen 3, the Integer 2 and the String "ab" both fail.
				if (cdata.getMinLen() != null && cdata.getValue() != null
						&& (cdata.getValue() instanceof String && ((String) cdata.getValue()).length() < cdata.getMinLen()
								|| cdata.getValue() instanceof Integer && (((Integer) cdata.getValue()).intValue()) < cdata.getMinLen()
								|| cdata.getValue() instanceof Double && (((Double) cdata.getValue()).doubleValue()) < cdata.getMinLen())) {
					errors.append(context.getString(R.string.err_minvalue, cdata.getLabel() != null ? cdata.getLabel() : cdata.getConfigType(), cdata.getMinLen()));
					errors.append('\n');
				}					
				if (cdata.getMaxLen() != null && cdata.getValue() != null
						&& ((cdata.getValue() instanceof String && ((String) cdata.getValue()).length() > cdata.getMaxLen())
								|| (cdata.getValue() instanceof Integer && ((Integer) cdata.getValue()).intValue() > cdata.getMaxLen())
								|| (cdata.getValue() instanceof Double && ((Double) cdata.getValue()).doubleValue() > cdata.getMaxLen()))) {
					errors.append(context.getString(R.string.err_maxvalue, cdata.getLabel() != null ? cdata.getLabel() : cdata.getConfigType(), cdata.getMaxLen()));
					errors.append('\n');
				}
			}
		}

		ConfigData intBegin = cd.getConfigValues().getWithEditor(ConfigEditor.INTERVAL_BEGIN);
		ConfigData intEnd = cd.getConfigValues().getWithEditor(ConfigEditor.INTERVAL_END);
		if (intBegin != null && intEnd != null) {
			// Exactly one bound set is an error. With both set, the end must be strictly after the
			// begin, so equal times also fail.
			if ((intBegin.getValue() != null) ^ (intEnd.getValue() != null)) {
				errors.append(context.getString(R.string.err_interval));
				errors.append('\n');
			} else if (intBegin.getValue() != null) {
				Date dbegin = (Date) intBegin.getValue();
				Date dend = (Date) intEnd.getValue();
				if (!dend.after(dbegin)) {
					errors.append(context.getString(R.string.err_interval));
					errors.append('\n');
				}
			}
		}
		{
			ConfigData workTime = cd.getConfigValues().getWithEditor(ConfigEditor.WORKTIME1_QUANTITY);
			if (workTime != null && workTime.getValue() != null) {
				// Sums the quantities of positions whose product has worktime equal to 1; null
				// quantities and unknown products add nothing.
				c = context.getContentResolver().query(ch.torsatec.mdc.provider.contracts.Contracts.Position.contentUri(cd.getContractUri()),
									new String[] { BaseColumns._ID, "quantity", "productId" }, null, null, null);
				double wt = 0;
				try {
					while (c.moveToNext()) {
						// The product is looked up by appending the position's productId to the
						// product URI.
						Cursor pc = context.getContentResolver().query(
											Uri.withAppendedPath(ch.torsatec.mdc.provider.products.Products.Product.CONTENT_URI,
													c.getString(2)),
											new String[] { "worktime" }, null,
											null, null);
						try {
							if (pc.moveToNext() && !pc.isNull(0) && pc.getInt(0) == 1 && !c.isNull(1)) {
								wt = wt + c.getDouble(1);
							}
						} finally {
							try {
								pc.close();
							} catch (Exception ex) {
								// Ignore
							}
						}
					}

				} finally {
					try {
						c.close();
					} catch (Exception ex) {
					}
				}
				// Both sides are rounded to hundredths before comparing, so tiny floating-point
				// differences do not count. Example: entered 8.0 against a sum of 7.5 gives 800 -
				// 750 = 50, a "less" message with 0.5. A sum of 8.25 gives -25, a "greater"
				// message with -0.25.
				long wtime =  Math.round((Double) workTime.getValue() * 100d);
				long actTime = Math.round(wt*100);
				actTime = wtime - actTime;
				if (actTime < 0) {
					errors.append(context.getString(R.string.err_worktime_not_matching_greater, ((double) actTime / 100d)));
					errors.append('\n');
				} else if (actTime > 0) {
					errors.append(context.getString(R.string.err_worktime_not_matching_less, ((double) actTime / 100d)));
					errors.append('\n');
				}
			}
		}		
		
		// The result is valid only if no error text was added.
		return new ValidationResult(errors.length() < 1, errors);
		
	}
}
