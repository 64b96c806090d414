/*
 * Carries a location trace submission: raw byte data, a device id, and the traceFrom and
 * traceUntil Dates.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface SubmitLocationTraceParams
{

    public enum Member
    {
        data,
        deviceId,
        traceFrom,
        traceUntil,
    }

    byte[] getData();

    String getDeviceId();

    java.util.Date getTraceFrom();

    java.util.Date getTraceUntil();

}
