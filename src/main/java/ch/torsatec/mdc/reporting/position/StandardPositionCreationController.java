/*
 * Walks the user through creating one or more positions on a contract, one picker activity per
 * step. nextStep launches the next picker and returns null, or once nothing is left to pick,
 * inserts the collected rows and returns the first inserted URI. onActivityResult records each
 * picker's result and calls nextStep again. A cancelled picker ends the flow without inserting
 * anything. Picking a plain product yields one position. Picking a choice holder adds a second
 * step, and only the chosen products, not the holder itself, become positions.
 */
package ch.torsatec.mdc.reporting.position;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.products.Products;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.reporting.PickMultipleProduct;
import ch.torsatec.mdc.reporting.PickProduct;
import ch.torsatec.mdc.reporting.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

class StandardPositionCreationController extends AbstractPositionCreationController {
	private static final String TAG = StandardPositionCreationController.class.getSimpleName();

	private static final int PICK_PRODUCT = 1200;
	private static final int PICK_CHOICES = 1201;

	/**
	 * One entry per position to insert, inserted in list order when no pick is pending.
	 */
	private final List<ContentValues> positionsValues = new ArrayList<ContentValues>();

	private boolean mustPickProduct = true;

	private boolean mustPickChoices = false;

	private Uri choiceHolderUri;

	private String choiceHolderName;

	/**
	 * Position of the contract's option master; when set, it becomes the parentId of the product
	 * picked next.
	 */
	private Long optionHolderPos;

	StandardPositionCreationController(Fragment fragment, LoadContractTask.ContractData contract) {
		super(fragment, contract);
	}

	@Override
	public Uri onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			setActive(false);
			return null;
		}
		
		Log.d(TAG, "requestCode:" + requestCode);

		switch (requestCode) {
		case PICK_PRODUCT:
			Uri uri = data.getData();
			String productId = uri.getLastPathSegment();
			// A choice holder is not stored as a position. Its URI and name are kept so the next
			// step can open the multi-product picker for it.
			final boolean isChoiceHolder = data.getExtras().getBoolean("isChoiceHolder");
			final String choiceHolderName = data.getExtras().getString("name");
			if (isChoiceHolder) {
				mustPickChoices = true;
				choiceHolderUri = uri;
				this.choiceHolderName = choiceHolderName;
			} else {
				ContentValues values = new ContentValues();
				values.put("productId", productId);
				if ( optionHolderPos != null) {
					values.put("parentId", optionHolderPos);
				}
				positionsValues.add(values);
			}
			mustPickProduct = false;
			break;

		case PICK_CHOICES:
			final Parcelable[] choices = data.getExtras().getParcelableArray("uris");

			// Each chosen URI becomes a position with only a productId, without the parentId given
			// to a directly picked product.
			for (Parcelable choice : choices) {
				String choiceId = ((Uri) choice).getLastPathSegment();
				ContentValues values = new ContentValues();
				values.put("productId", choiceId);
				positionsValues.add(values);
			}
			mustPickChoices = false;
			break;
		}
		return nextStep();
	}

	@Override
	public Uri nextStep() {
		if ( !isActive())
			return null;
		
		if (mustPickProduct) {
			// With an option master, the picker is restricted to that master's options; otherwise
			// it is filtered by the contract type.
			if (getContract().getOptionMasterUri() != null) {
				optionHolderPos = getContract().getOptionMasterPos();
			}
			if ( getContract().getOptionMasterUri() == null) {
				// A contract type with a position template but no product classification lists
				// products by the contract's partner instead of by classification.
				if ( getContract().getContractType().getProductClassificationId() == null && getContract().getContractType().getPositionTemplateId() != null ) {
					PickProduct.pickProduct(getFragment(), PICK_PRODUCT, null, null, null, getContract().getPartnerId(), getFragment().getResources().getString(R.string.title_select_product), choiceHolderUri, null, null, false, false);
				} else {
					PickProduct.pickProduct(getFragment(), PICK_PRODUCT, getContract().getContractType().getProductClassificationId(), getContract().getContractType().getExtendedProductClassificationId(), null, null, getFragment().getResources().getString(R.string.title_select_product), choiceHolderUri, null, null, false, false);
				}
			} else {
				PickProduct.pickProduct(getFragment(), PICK_PRODUCT, null, null, null, null, getFragment().getResources().getString(R.string.title_select_product), choiceHolderUri, getContract().getOptionMasterUri(), null, false, false);
			}
		} else if (mustPickChoices) {
			Intent intent = new Intent(Intent.ACTION_PICK, Products.Product.CONTENT_URI, getFragment().getActivity(), PickMultipleProduct.class);
			intent.putExtra("choiceHolder", choiceHolderUri);
			intent.putExtra("title", MessageFormat.format(getFragment().getResources().getString(R.string.title_choose_product), choiceHolderName));
			getFragment().startActivityForResult(intent, PICK_CHOICES);
		} else {
			// the first inserted position is returned
			Uri uri = null;
			for ( ContentValues values : positionsValues) {
				// Each position is inserted under the contract, then the provider's
				// addRelatedPositions call runs on it with its own URI as argument.
				Uri inserted = getFragment().getActivity().getContentResolver().insert(Contracts.Position.contentUri(getContract().getContractUri()), values);
				Bundle args = new Bundle();
				args.putParcelable("uri", inserted);
				getFragment().getActivity().getContentResolver().call(inserted, "addRelatedPositions", null, args);
				if (uri == null) {
					uri = inserted;
				}
			}
			setActive(false);
			return uri;
		}
		// Null here means a picker has been launched and the flow continues in onActivityResult.
		return null;
	}

}
