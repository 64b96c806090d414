/*
 * Turns scanned barcode items into basket rows, with one provider insert per usable item, and
 * pairs each product with an optional location. A product scan takes its location from the only
 * candidate or from the chosen one. A location scan needs a product candidate and is skipped when
 * there are several with none chosen.
 */
package ch.torsatec.mdc.reporting.barcode.basket;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import ch.torsatec.mdc.reporting.barcode.BarcodeItem;

public abstract class StoreItemsInBasketTask extends AsyncTask<BarcodeItem[],Void,Void> {
	private static final String TAG = StoreItemsInBasketTask.class.getSimpleName();
	
	private final Context context;
	
	public StoreItemsInBasketTask(Context context) {
		this.context = context;
	}

	@Override
	protected Void doInBackground(BarcodeItem[]... params) {
		// Only the first array passed to execute is processed.
		BarcodeItem[] items = params[0];
		for(BarcodeItem barcodeItem : items) {
			// Null entries and entries without a key are skipped, and no row is written for them.
			if(barcodeItem==null || barcodeItem.key==null)
				continue;
			
			String productId = null,productName=null,locationId=null,locationName=null;
			switch(barcodeItem.objectType) {
				case PRODUCT: {
					productId   = barcodeItem.key;
					productName = barcodeItem.name;
					
					// With no candidates, or several and none selected, the product is stored
					// without a location.
					if (barcodeItem.availableKeys != null && barcodeItem.availableKeys.length > 0) {
						if (barcodeItem.availableKeys.length == 1) {
							// there is only one location, so use this
							locationId = barcodeItem.availableKeys[0];
							locationName = barcodeItem.availableNames[0];
						} else if (barcodeItem.selectedItem != null) {
							// store selected location with product
							locationId = barcodeItem.availableKeys[barcodeItem.selectedItem];
							locationName = barcodeItem.availableNames[barcodeItem.selectedItem];
						}
					}
					
					break;
				}
				case LOCATION: {
					// A location with no candidate products cannot form a row, so it is skipped.
					if(barcodeItem.availableKeys==null || barcodeItem.availableKeys.length==0)
						continue;
					
					locationId   = barcodeItem.key;
					locationName = barcodeItem.name;
					if(barcodeItem.availableKeys.length==1) {
						// there is only one product, so use this
						productId   = barcodeItem.availableKeys[0];
						productName = barcodeItem.availableNames[0];
					} else {
						if(barcodeItem.selectedItem==null)
							// nothing was selected, so skip this item
							continue;
						
						productId   = barcodeItem.availableKeys[barcodeItem.selectedItem];
						productName = barcodeItem.availableNames[barcodeItem.selectedItem];
					}
					break;
				}
			}
			
			ContentValues values = new ContentValues();
			values.put("product_id", productId);
			values.put("product_name", productName);
			if(locationId!=null) {
				values.put("location_id", locationId);
				values.put("location_name", locationName);
			}
			// quantity is put only when it is non-null; otherwise the column is left out of the
			// insert.
			if(barcodeItem.quantity!=null)
				values.put("quantity", barcodeItem.quantity);
			
			context.getContentResolver().insert(Basket.Item.CONTENT_URI, values);
		}
		
		return null;
	}
}
