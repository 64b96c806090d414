package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * MdcInterface_V1Class
 * 
 */
public interface MdcInterface_V1Class
    extends javax.jmi.reflect.RefClass {

    /**
     * Create a refInstance.
     * 
     */
    public MdcInterface_V1 createMdcInterface_V1(
    );

    /**
     * Retrieve a refInstance.
     * 
     */
    public MdcInterface_V1 getMdcInterface_V1(
        Object id
    );

}
