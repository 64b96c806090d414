package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * MediaInfoT
 * 
 */
public interface MediaInfoT
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.MediaInfoT {

    /**
     * getMediaId
     * 
     */
    public java.lang.String getMediaId(
    );

    /**
     * getMimeType
     * 
     */
    public java.lang.String getMimeType(
    );

    /**
     * getName
     * 
     */
    public java.lang.String getName(
    );

}
