package org.melmetra.lifestock.kernel.interface1.jmi1;

import java.util.List;

import org.melmetra.lifestock.kernel.interface1.cci2.ExternalInterfaceQuery;

/**
 * Segment
 * 
 */
public interface Segment
    extends org.valvivia.base.jmi1.Segment, org.melmetra.lifestock.kernel.interface1.cci2.Segment {

    /**
     * Retrieve the container of ExternalInterface instances.
     * 
     * @return container of ExternalInterface instances
     */
    public <T extends org.melmetra.lifestock.kernel.interface1.jmi1.ExternalInterface> List<T> getExternalInterface (
        ExternalInterfaceQuery query
    );

    /**
     * Retrieve a specific ExternalInterface instance.
     * 
     * @return a specific external interface from the container
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.ExternalInterface getExternalInterface(
        java.lang.String name
    );

    public org.melmetra.lifestock.kernel.interface1.jmi1.ExternalInterface getExternalInterface(
        boolean autocreate,
        java.lang.String name
    );

    /**
     * Add a new individual external interface to the container.
     * 
     * @param externalInterface
     *        the external interface to be added
     */
    public void addExternalInterface(
        org.melmetra.lifestock.kernel.interface1.jmi1.ExternalInterface externalInterface
    );
        
    /**
     * Add a new external interface to the container.
     * 
     * @param externalInterfaceId
     *        the ID to be assigned to the new external interface object.
     * @param externalInterface
     *        the external interface to be added
     */
    public void addExternalInterface(
        String externalInterfaceId,
        org.melmetra.lifestock.kernel.interface1.jmi1.ExternalInterface externalInterface
    );

    public void addExternalInterface(
        boolean replace,
        java.lang.String externalInterfaceId,
        org.melmetra.lifestock.kernel.interface1.jmi1.ExternalInterface externalInterface
    );

}
