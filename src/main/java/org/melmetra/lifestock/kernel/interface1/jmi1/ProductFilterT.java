package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * ProductFilterT
 * 
 */
public interface ProductFilterT
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.ProductFilterT {

    /**
     * getId
     * 
     */
    public java.lang.String getId(
    );

    /**
     * getName
     * 
     */
    public java.lang.String getName(
    );

    /**
     * getPartnerId
     * 
     */
    public java.lang.String getPartnerId(
    );

}
