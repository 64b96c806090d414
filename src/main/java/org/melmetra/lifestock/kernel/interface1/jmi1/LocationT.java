package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * LocationT
 * 
 */
public interface LocationT
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.LocationT {

    /**
     * getEan
     * 
     */
    public java.lang.String getEan(
    );

    /**
     * getLocationType
     * 
     */
    public java.lang.Integer getLocationType(
    );

    /**
     * getName
     * 
     */
    public java.lang.String getName(
    );

    /**
     * getOfBusinessId
     * 
     */
    public java.lang.String getOfBusinessId(
    );

}
