package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * PutMediaParams
 * 
 */
public interface PutMediaParams
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.PutMediaParams {

    /**
     * getContractId
     * 
     */
    public java.lang.String getContractId(
    );

    /**
     * getMedia
     * 
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.MediaT getMedia(
    );

}
