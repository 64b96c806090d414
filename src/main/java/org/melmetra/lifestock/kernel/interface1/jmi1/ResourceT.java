package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * ResourceT
 * 
 */
public interface ResourceT
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.ResourceT {

    /**
     * getName
     * 
     */
    public java.lang.String getName(
    );

    /**
     * getResourceId
     * 
     */
    public java.lang.String getResourceId(
    );

}
