/*
 * Builds a single transport position on a contract through a short series of pickers. A load
 * report asks for a product and then a loading repository. An unload report asks only for an
 * unloading repository, which also supplies the product and quantity. nextStep launches whichever
 * picker is still pending, or inserts the collected values and returns the new position's URI.
 * onActivityResult stores each result and calls nextStep again. A cancelled picker ends the flow,
 * and if a contract was created for this position, that contract is deleted.
 */
package ch.torsatec.mdc.reporting.position;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import ch.torsatec.common.mdcinterface.ReportType;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.reporting.PickProduct;
import ch.torsatec.mdc.reporting.R;

class TransportPositionCreationController extends AbstractPositionCreationController {

	private static final String TAG = TransportPositionCreationController.class.getSimpleName();

	private static final int PICK_PRODUCT = 1200;
	private static final int PICK_LOADING_REPOSITORY = 1201;
	private static final int PICK_UNLOADING_REPOSITORY = 1202;

	private final Uri newContractUri;

	/**
	 * Collects the columns of the one position to insert; later picks overwrite earlier keys of
	 * the same name.
	 */
	private final ContentValues positionValues = new ContentValues();

	private boolean mustPickProduct = false;

	private boolean mustPickLoadingRepository = false;

	private String pickRepositoryForProductId;

	private boolean mustPickUnloadingRepository = false;

	protected TransportPositionCreationController(Fragment fragment, LoadContractTask.ContractData contract, Uri newContractUri) {
		super(fragment, contract);
		this.newContractUri = newContractUri;
		// The report type fixes the steps: TRANSPORTATION_LOAD needs a product and then a loading
		// repository, and any other type needs only the unloading repository.
		if ( contract.getContractType().getReportType() == ReportType.TRANSPORTATION_LOAD) {
			mustPickProduct = true ;
			mustPickLoadingRepository = true;
		} else {
			mustPickUnloadingRepository = true;
		}
			
	}

	@Override
	public Uri nextStep() {
		if ( !isActive())
			return null;
		

		if (mustPickProduct) {
			
			if ( getContract().getContractType().getReportType() == ReportType.TRANSPORTATION_LOAD) {
				PickProduct.pickProduct(getFragment(), PICK_PRODUCT, getContract().getContractType().getProductClassificationId(), getContract().getContractType().getExtendedProductClassificationId(), null, null, getFragment().getResources().getString(R.string.title_select_product), null, null, null, false, false);
			}
		} else if (mustPickLoadingRepository) {
			// The loading repository picker receives the product picked in the previous step.
			PickLoadingRepositoryActivity.pickRepository(getFragment(), PICK_LOADING_REPOSITORY, pickRepositoryForProductId);
		} else if ( mustPickUnloadingRepository) {
			PickUnloadingRepositoryActivity.pickRepository(getFragment(), PICK_UNLOADING_REPOSITORY);
		} else {
			Uri uri = getFragment().getActivity().getContentResolver().insert(Contracts.Position.contentUri(getContract().getContractUri()), positionValues);
			Bundle args = new Bundle();
			args.putParcelable("uri", uri);
			// Only unload positions get the provider's addRelatedPositions call after insertion.
			if ( getContract().getContractType().getReportType() == ReportType.TRANSPORTATION_UNLOAD) {
				getFragment().getActivity().getContentResolver().call(uri, "addRelatedPositions", null, args);
			}
			setActive(false);
			return uri;
		}
		return null;
	}

	@Override
	public Uri onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			// a contract created for this position is discarded when the user cancels
			if ( newContractUri != null) {
				// Before the new contract is deleted, a contractSelected broadcast is sent with
				// the contract URI for id 0.
				Uri uri = ContentUris.withAppendedId(Contracts.Contract.CONTENT_URI, 0);
				Intent intent = new Intent("ch.torsatec.mdc.contractSelected", uri);
				getFragment().getActivity().sendBroadcast(intent);
				getFragment().getActivity().getContentResolver().delete(newContractUri, null, null);
			}
			setActive(false);
			return null;
		}
		
		Log.d(TAG, "requestCode:" + requestCode);

		switch (requestCode) {
		case PICK_PRODUCT:
			Uri uri = data.getData();
			String productId = uri.getLastPathSegment();

			positionValues.put("productId", productId);
			// The product id is also remembered so the loading repository picker can be limited to
			// it.
			pickRepositoryForProductId = productId;

			mustPickProduct = false;
			break;

		case PICK_LOADING_REPOSITORY:
			String repositoryNumber = data.getExtras().getString("repositoryNumber");

			positionValues.put("transportationGroup", repositoryNumber);
			mustPickLoadingRepository = false;
			break;
			
		case PICK_UNLOADING_REPOSITORY:
			String repositoryNr = data.getStringExtra("repositoryNumber");
			String pId = data.getStringExtra("productId");
			// A missing quantity extra is stored as 0.
			Double quantity = data.getDoubleExtra("quantity", 0d);
			positionValues.put("transportationGroup", repositoryNr);
			positionValues.put("productId", pId);
			positionValues.put("quantity", quantity);
			
			mustPickUnloadingRepository = false;
			break;
			
		}
		return nextStep();
		
	}

}
