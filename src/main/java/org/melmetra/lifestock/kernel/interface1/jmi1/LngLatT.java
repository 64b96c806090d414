package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * LngLatT
 * 
 */
public interface LngLatT
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.LngLatT {

    /**
     * getLatitude
     * 
     */
    public java.math.BigDecimal getLatitude(
    );

    /**
     * getLongitude
     * 
     */
    public java.math.BigDecimal getLongitude(
    );

}
