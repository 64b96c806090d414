/*
 * The operations every barcode reader driver offers: single and repeated reads, stopping,
 * teardown, key handling, and a ping whose result arrives through a callback.
 */
package ch.torsatec.mdc.reporting.barcode;

import android.view.KeyEvent;

interface IBarcodeReaderDriver {

	void readSingleBarcode() throws BarcodeReaderException;

	void readMultipleBarcodes() throws BarcodeReaderException;

	void stopRead();

	void destroy();

	boolean onKeyDown(int keyCode, KeyEvent event);

	void ping(PingCallback pingCallback);

}
