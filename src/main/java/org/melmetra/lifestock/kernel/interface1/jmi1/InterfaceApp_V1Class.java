package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * InterfaceApp_V1Class
 * 
 */
public interface InterfaceApp_V1Class
    extends javax.jmi.reflect.RefClass {

    /**
     * Create a refInstance.
     * 
     */
    public InterfaceApp_V1 createInterfaceApp_V1(
    );

    /**
     * Retrieve a refInstance.
     * 
     */
    public InterfaceApp_V1 getInterfaceApp_V1(
        Object id
    );

}
