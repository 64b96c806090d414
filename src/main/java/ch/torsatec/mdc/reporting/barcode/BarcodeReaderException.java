/*
 * Signals a scanner failure as a string resource id, which is turned into text only when
 * getMessage receives a Context; the cause is optional.
 */
package ch.torsatec.mdc.reporting.barcode;

import android.content.Context;

public class BarcodeReaderException extends Exception
{
	private final int resourceId;

	public BarcodeReaderException(int messageResource)
	{
		super();
		resourceId = messageResource;
	}

	public BarcodeReaderException(int messageResource, Throwable cause)
	{
		super(cause);
		resourceId = messageResource;
	}

	public String getMessage(Context context)
	{
		return context.getString(resourceId);
	}

	public int getResource()
	{
		return resourceId;
	}
}
