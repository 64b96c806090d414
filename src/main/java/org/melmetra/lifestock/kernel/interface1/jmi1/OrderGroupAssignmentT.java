package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * OrderGroupAssignmentT
 * 
 */
public interface OrderGroupAssignmentT
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.OrderGroupAssignmentT {

    /**
     * getBreakFrom
     * 
     */
    public java.util.Date getBreakFrom(
    );

    /**
     * getBreakUntil
     * 
     */
    public java.util.Date getBreakUntil(
    );

    /**
     * getGroupId
     * 
     */
    public java.lang.String getGroupId(
    );

    /**
     * getSequenceNumber
     * 
     */
    public java.lang.Integer getSequenceNumber(
    );

}
