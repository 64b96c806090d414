package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * OrderGroupT
 * 
 */
public interface OrderGroupT
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.OrderGroupT {

    /**
     * getAssignedToResourceId
     * 
     */
    public java.lang.String getAssignedToResourceId(
    );

    /**
     * getDescription
     * 
     */
    public java.lang.String getDescription(
    );

    /**
     * getGroupType
     * 
     */
    public int getGroupType(
    );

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
     * getPlannedExecutionAt
     * 
     */
    public java.util.Date getPlannedExecutionAt(
    );

}
