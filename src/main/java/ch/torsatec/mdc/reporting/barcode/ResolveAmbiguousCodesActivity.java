/*
 * Walks an array of BarcodeItem taken from the intent extras, or else from saved state, and stops
 * at each item that needs the user. Unknown product or location codes and locations with no
 * product only show a message. Products at several locations, or locations holding several
 * products, offer a spinner of names. The OK button stores the spinner choice in the item's
 * selectedItem and resumes the walk at the next item. When no item is left, the whole array goes
 * back with RESULT_OK. currentItem is the shared cursor between processNextItem, saveCurrentItem
 * and the click listener.
 */
package ch.torsatec.mdc.reporting.barcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import ch.torsatec.mdc.reporting.R;

public class ResolveAmbiguousCodesActivity extends Activity {

	public static final String TAG = ResolveAmbiguousCodesActivity.class
			.getSimpleName();
	public static final String KEY_BARCODE_ITEMS = "barcodeItems";
	/**
	 * Index of the item now on screen. It is not written to the saved state, so a recreated
	 * activity starts again at 0.
	 */
	int currentItem = 0;
	BarcodeItem[] barcodeItems;
	String hint;

	ArrayAdapter<String> selectItemAdapter;
	private Spinner selectItem;
	ImageButton okBtn;
	
	private TextView message;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		Parcelable[] bi = null;
		// if intent has extras containing the key KEY_BARCODE_ITEM -> use that
		// else use data from savedInstanceState
		// if that one is null as wel then return with RESULT_CANCELED
		if (getIntent() != null && getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey(KEY_BARCODE_ITEMS)) {
			bi = getIntent().getExtras().getParcelableArray(KEY_BARCODE_ITEMS);
		} else if (savedInstanceState != null) {
			bi = savedInstanceState.getParcelableArray(KEY_BARCODE_ITEMS);
		} else {
			Log.w(TAG, "no scanned items found");
			//-> close activity with RESULT_CANCELED
			setResult(RESULT_CANCELED, new Intent());
			finish();
			return;
		}
		
		// getParcelableArray returns a Parcelable[], which cannot be cast to BarcodeItem[] as a
		// whole, so each element is cast on its own.
		barcodeItems = new BarcodeItem[bi.length];
		
		for (int i = 0; i < bi.length; i++) {
			barcodeItems[i] = (BarcodeItem) bi[i];
		}
		
		ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.resolve_ambiguous_codes, null);
		setContentView(layout);
		
		message = (TextView) layout.findViewById(R.id.message);
		
		// setup select list
		hint = getResources().getString(R.string.please_select);
		selectItem = (Spinner) layout.findViewById(R.id.selectItem);
		selectItemAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item);
		selectItemAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectItem.setAdapter(selectItemAdapter);
		selectItem
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> spinner,
							View view, int pos, long id) {
						// once a real entry is chosen, drop the hint entry and allow confirming
						if (selectItemAdapter.getCount() > barcodeItems[currentItem].availableKeys.length
								&& pos < selectItemAdapter.getCount() - 1) {
							// Example: with three available keys the adapter holds four entries,
							// with the hint at index 3. Choosing index 0 to 2 removes the hint, so
							// spinner positions line up with availableKeys again. Choosing the
							// hint itself, including the setSelection made when the list is
							// filled, fails pos < count - 1 and keeps OK disabled.
							selectItemAdapter.remove(hint);
							okBtn.setEnabled(true);
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						okBtn.setEnabled(false);
					}
				});

		okBtn = (ImageButton) layout.findViewById(R.id.ok);
		okBtn.setEnabled(false);
		// saveCurrentItem must run before the increment, because it reads
		// barcodeItems[currentItem].
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveCurrentItem();
				currentItem++;
				processNextItem();
			}
		});
		// The first walk may find nothing to ask and finish the activity at once.
		processNextItem();
	}

	/**
	 * Advances currentItem until an item needs the user, then returns with currentItem still
	 * pointing at it. Null items are skipped. A known product with at most one key, or a known
	 * location with exactly one product, needs no input and passes without a stop.
	 */
	protected void processNextItem() {

		while (currentItem < barcodeItems.length) {
			BarcodeItem item = barcodeItems[currentItem];
			if (item == null) {
				currentItem++;
				continue;
			}
			switch (item.objectType) {
			case PRODUCT:
				if (item.key == null) {
					// An unknown code has nothing to choose from, so the spinner is hidden and OK
					// is enabled at once.
					message.setText(getResources().getString(R.string.message_unknown_product, item.rawCode));
					selectItem.setVisibility(View.GONE);
					okBtn.setEnabled(true);
					return;
				} else {
					if (item.availableKeys != null
							&& item.availableKeys.length > 1) {
						message.setText(getResources().getString(R.string.message_multiple_locations, item.name));
						selectItem.setVisibility(View.VISIBLE);
						selectItemAdapter.clear();
						// The hint lands at index availableNames.length, which the listener and
						// saveCurrentItem compare with availableKeys.length, so the two arrays are
						// expected to be the same length.
						selectItemAdapter.addAll(item.availableNames);
						selectItemAdapter.add(hint);
						// Preselects the hint, so no real entry counts as chosen until the user
						// picks one.
						selectItem.setSelection(item.availableNames.length);
						okBtn.setEnabled(false);
						return;
					}
				}
				break;
			case LOCATION:
				if (item.key == null) {
					message.setText(getResources().getString(R.string.message_unknown_location, item.rawCode));
					selectItem.setVisibility(View.GONE);
					okBtn.setEnabled(true);
					return;
				} else {
					if (item.availableKeys == null || item.availableKeys.length == 0) {
						// A location with no products only needs an acknowledgement, so OK is
						// enabled without a choice.
						message.setText(getResources().getString(R.string.message_no_product_at_location, item.name));
						selectItem.setVisibility(View.GONE);
						okBtn.setEnabled(true);
						return;
					} else if (item.availableKeys.length > 1) {
						message.setText(getResources().getString(R.string.message_multiple_products, item.name));
						selectItem.setVisibility(View.VISIBLE);
						selectItemAdapter.clear();
						selectItemAdapter.addAll(item.availableNames);
						selectItemAdapter.add(hint);
						selectItem.setSelection(item.availableNames.length);
						okBtn.setEnabled(false);
						return;
					}
				}
				break;
			}
			// Reached only by items that need no input.
			currentItem++;
		}
		Intent result = new Intent();
		// All items are returned, including those never shown, and only resolved ones have
		// selectedItem set.
		result.putExtra(KEY_BARCODE_ITEMS, barcodeItems);
		setResult(RESULT_OK, result);
		finish();
	}

	/**
	 * Stores the spinner position as an index into availableKeys. A position at or past
	 * availableKeys.length, such as the hint at index 2 with two keys, or an item with no keys at
	 * all, is logged and leaves selectedItem unchanged.
	 */
	protected void saveCurrentItem() {
		BarcodeItem p = barcodeItems[currentItem];
		int selection = selectItem.getSelectedItemPosition();
		if (p.availableKeys == null || selection >= p.availableKeys.length) {
			Log.w(TAG, "selection out of range");
			return;
		}
		p.selectedItem = selection;
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The array is saved so that a recreation without the intent extra can restore it.
		outState.putParcelableArray(KEY_BARCODE_ITEMS, barcodeItems);
		super.onSaveInstanceState(outState);
	}
}
