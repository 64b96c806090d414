/*
 * String identifiers shared with a separate handheld reader component, grouped as commands sent to
 * it, messages coming back from it, and the extra keys that carry a barcode, its type and an error
 * code in those messages. ErrorCode names the kinds of failure, and TypeCode names the barcode
 * symbologies.
 */
package ch.torsatec.mdc.reporting.barcode;

public final class HandheldReaderConstants {

	/**
	 * The private constructor means the class only serves as a holder for constants.
	 */
	private HandheldReaderConstants() {
	}

	public static final String CMD_ASSERT_RUNNING = "ch.torsatec.mdc.handheld.assertRunning";
	public static final String START_SERVICE_ACTION = "ch.torsatec.mdc.handheld.startService";
	public static final String CMD_START_DECODE = "ch.torsatec.mdc.handheld.readSingle";

	public static final String MSG_SERVICE_RUNNING = "ch.torsatec.mdc.handheld.running";
	public static final String MSG_BARCODE = "ch.torsatec.mdc.handheld.msgBarcode";
	public static final String MSG_ERROR = "ch.torsatec.mdc.handheld.msgError";

	public static final String EXTRA_BARCODE = "ch.torsatec.mdc.handheld.barcode";
	public static final String EXTRA_TYPE = "ch.torsatec.mdc.handheld.barcodeType";
	public static final String EXTRA_ERRORCODE = "ch.torsatec.mdc.handheld.errorCode";

	public static enum ErrorCode {
		UNSPECIFIED, OPEN_FAILURE, DECODE_FAILURE, INVALID_SYMBOLOGY
	};

	public static enum TypeCode {
		CODE39, CODABAR, CODE128, DISCRETE2OF5, IATA, INTERLEAVED2OF5, CODE93,

		UPCA, UPCE0, EAN8, EAN13,

		CODE11, CODE49, MSI, EAN128,

		UPCE1, PDF417, CODE16K,

		CODE39FULLASCII, UPCD, CODE39TRIOPTIC, BOOKLAND, COUPONCODE, NW7,

		ISBT128, MICROPDF, DATAMATRIX, QRCODE

	};
}
