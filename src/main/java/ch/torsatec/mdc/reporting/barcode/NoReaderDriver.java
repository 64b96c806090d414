/*
 * Driver for the case where no scanner is set up. A single read fails with a not-configured error,
 * and stop, destroy and repeated reads do nothing. Key presses are never consumed, and a ping with
 * a callback always reports success.
 */
package ch.torsatec.mdc.reporting.barcode;

import android.os.Handler;
import android.view.KeyEvent;

import ch.torsatec.mdc.reporting.R;

public class NoReaderDriver implements IBarcodeReaderDriver {
	private final BarcodeReaderService barcodeReaderService;

	public NoReaderDriver(BarcodeReaderService barcodeReaderService) {
		this.barcodeReaderService = barcodeReaderService;
	}

	@Override
	public void readSingleBarcode() throws BarcodeReaderException {
		throw new BarcodeReaderException(R.string.err_scanner_not_configured);
	}

	@Override
	public void stopRead() {

	}

	@Override
	public void destroy() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false leaves every key event for the normal handling.
		return false;
	}


	@Override
	public void ping(final PingCallback callback) {
		// A null callback means there is no one to tell, so nothing is posted.
		if (callback == null)
			return;
		// The callback is posted to the service's main looper, so onSuccess runs on that thread
		// after ping has returned, not inside the caller.
		Handler handler = new Handler(barcodeReaderService.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				callback.onSuccess();
			}
		});

	}
	@Override
	public void readMultipleBarcodes() {
		
	}

}
