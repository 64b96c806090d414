/*
 * Shows the pictures of one contract one at a time, with previous, next, close and delete buttons.
 * The contract and its first picture arrive as URIs in the Intent extras. loadContractData reads
 * the contract data in a LoadContractTask, and when it finishes, the picture held in startPicture
 * is shown once and then cleared. Navigation and deletion find their position with
 * getCurrentPictureIndex, which searches the loaded pictures for currentPicture. Deleting a
 * picture sets startPicture to the one that should follow, then reloads the contract, which shows
 * that picture again through the same path.
 */
package ch.torsatec.mdc.reporting.contract;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import ch.torsatec.mdc.common.SupportHelper;
import ch.torsatec.mdc.provider.contracts.Contracts;
import ch.torsatec.mdc.provider.tasks.LoadContractTask;
import ch.torsatec.mdc.reporting.R;

import com.polites.android.GestureImageView;

import java.io.InputStream;

public class PictureViewerActivity extends Activity {

    public static final String CONTRACT_URI_KEY = "contract";
    public static final String PICTURE_URI_KEY = "picture";

    private static final String TAG = PictureViewerActivity.class.getSimpleName();

	ImageButton previousButton, nextButton, deleteButton;
	
	/**
	 * Null until the first load finishes; every button handler checks it before using it.
	 */
	LoadContractTask.ContractData contractData;
	
	/**
	 * Picture to show after the next load finishes; onPostExecute clears it once shown.
	 */
	Uri startPicture;
	/**
	 * URI of the picture on screen; getCurrentPictureIndex and the delete button depend on it.
	 */
	Uri currentPicture;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
        this.setContentView(R.layout.picture_viewer);
		if(this.getIntent() != null) {
			startPicture = (Uri)this.getIntent().getExtras().getParcelable(PICTURE_URI_KEY);
			loadContractData((Uri)this.getIntent().getExtras().getParcelable(CONTRACT_URI_KEY));
		}
		
		previousButton = (ImageButton)this.findViewById(R.id.prev_button);
		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(contractData == null) {
					Log.d(TAG, "contractData was null");
					return;
				}
				int idx = getCurrentPictureIndex();
				if(idx<0) {
					Log.d(TAG, "current Picture not found");
					return;
				}
				// On the first picture, the same picture is shown again instead of moving.
				if(idx>0) {
					idx = idx-1;
				} else {
					idx = 0;
				}
				
				displayPicture(contractData.getPictures()[idx].getPictureUri());
			}
		});
		nextButton = (ImageButton)this.findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(contractData == null) {
					Log.d(TAG, "contractData was null");
					return;
				}
				int idx = getCurrentPictureIndex();
				if(idx<0) {
					Log.d(TAG, "current Picture not found");
					return;
				}
				// On the last picture, the same picture is shown again.
				if(idx<contractData.getPictures().length-1) {
					idx = idx+1;
				} else {
					idx = contractData.getPictures().length-1;
				}
				displayPicture(contractData.getPictures()[idx].getPictureUri());
			}
		});
		((ImageButton)this.findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		deleteButton = (ImageButton)this.findViewById(R.id.delete_button);
		// Stays disabled until a loaded contract is found to be OPEN or READY.
		deleteButton.setEnabled(false);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(contractData == null || currentPicture == null) {
					return;
				}
				int numberOfPictures = contractData.getPictures().length;
				int currentIndex = getCurrentPictureIndex();
				// The count is taken before the delete, so a contract with one picture closes the
				// viewer instead of reloading with none.
				boolean closeAfterDelete = numberOfPictures <= 1;
				// remember which picture to show once the contract is reloaded
				if(currentIndex < numberOfPictures - 1) {
					startPicture = contractData.getPictures()[currentIndex+1].getPictureUri();
				} else {
					startPicture = contractData.getPictures()[0].getPictureUri();
				}
				getContentResolver().delete(currentPicture, null, null);
				if(closeAfterDelete) {
					finish();
				} else {
					// The reload rebuilds the picture list without the deleted entry, and its
					// onPostExecute shows startPicture.
					loadContractData(contractData.getContractUri());
				}
			}
		});
    }
    
    void loadContractData(Uri contractUri) {
    	new LoadContractTask(this, true, false) {
    		@Override
			protected void onPostExecute(LoadContractTask.ContractData result) {
    			contractData = result;
    			if(contractData != null) {
    				// Deleting is allowed only while the contract is OPEN or READY; a null result
    				// leaves the button as it was.
    				deleteButton.setEnabled((contractData.getContractState() == Contracts.Contract.ContractState.OPEN || contractData.getContractState() == Contracts.Contract.ContractState.READY));
    			}
    			if(startPicture != null && contractData != null) {
    				displayPicture(startPicture);
    				startPicture = null;
    			}
			}

    	}.execute(contractUri);
    }
    
    void displayPicture(Uri picture) {
    	Log.d(TAG, "display " + picture);
    	currentPicture = picture;
    	
		GestureImageView iw = (GestureImageView)this.findViewById(R.id.image);
		try {
			// Clears the previous bitmap before the new one is decoded.
			iw.setImageBitmap(null);
			// first pass reads only the bounds to pick a sample size
            BitmapFactory.Options options = new BitmapFactory.Options();
            InputStream imageStream = getContentResolver().openInputStream(picture);
            options.inJustDecodeBounds = true;
            // RGB_565 uses two bytes per pixel instead of four, which halves the size of the
            // decoded bitmap.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            BitmapFactory.decodeStream(imageStream, null, options);

            DisplayMetrics dmetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dmetrics);
            // Targets a third of the screen size in each direction.
            options.inSampleSize = calculateInSampleSize(options, dmetrics.widthPixels / 3, dmetrics.heightPixels / 3);
            imageStream.close();

            // The first pass has read the stream, so it is opened again for the real decode with
            // the chosen sample size.
            imageStream = getContentResolver().openInputStream(picture);
            options.inJustDecodeBounds = false;
            iw.setImageBitmap(BitmapFactory.decodeStream(imageStream, null, options));
            imageStream.close();
		} catch (Throwable e) {
			Log.e(TAG, "could not open picture", e);
	    	SupportHelper.submitException(TAG, e);
		}
		
		int idx = getCurrentPictureIndex();
		previousButton.setEnabled(idx>0);
		// Assumes contractData is loaded, which holds on every path that calls this method.
		nextButton.setEnabled(idx<contractData.getPictures().length-1);
    }
    
    /**
     * Returns the largest power of two that keeps both halved dimensions above the requested size.
     * For a 4000x3000 image and a 360x640 request, the halves are 2000 and 1500: 1500/1 and 1500/2
     * are above 640, but 1500/4 is not, so the result is 4, which decodes to 1000x750.
     */
    static public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than the request in both dimensions keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
    /**
     * Scans all pictures by URI and returns the last matching index, or -1 when currentPicture is
     * not among them, for example after that picture has been deleted.
     */
    protected int getCurrentPictureIndex() {
		int result = -1;
		for(int i=0; i<contractData.getPictures().length; i++) {
			if(contractData.getPictures()[i].getPictureUri().equals(currentPicture)) {
				result = i;
			}
		}
		return result;
    }
    
}
