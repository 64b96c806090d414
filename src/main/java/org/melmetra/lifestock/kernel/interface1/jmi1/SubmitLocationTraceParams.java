package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * SubmitLocationTraceParams
 * 
 */
public interface SubmitLocationTraceParams
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.SubmitLocationTraceParams {

    /**
     * getData
     * 
     */
    public byte[] getData(
    );

    /**
     * getDeviceId
     * 
     */
    public java.lang.String getDeviceId(
    );

    /**
     * getTraceFrom
     * 
     */
    public java.util.Date getTraceFrom(
    );

    /**
     * getTraceUntil
     * 
     */
    public java.util.Date getTraceUntil(
    );

}
