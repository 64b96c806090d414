package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * ReserveDeviceParams
 * 
 */
public interface ReserveDeviceParams
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.ReserveDeviceParams {

    /**
     * getDeviceId
     * 
     */
    public java.lang.String getDeviceId(
    );

    /**
     * getLoginId
     * 
     */
    public java.lang.String getLoginId(
    );

}
