package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * MediaT
 * 
 */
public interface MediaT
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.MediaT {

    /**
     * getContent
     * 
     */
    public byte[] getContent(
    );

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
