/*
 * Receives the result of IBarcodeReaderDriver.ping, with one method for success and one for
 * failure.
 */
package ch.torsatec.mdc.reporting.barcode;

public interface PingCallback {

	void onSuccess();

	void onError();

}
