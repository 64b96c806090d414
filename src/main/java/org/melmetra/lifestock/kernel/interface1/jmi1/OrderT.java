package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * OrderT
 * 
 */
public interface OrderT
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.OrderT {

    /**
     * getAssignedToResourceId
     * 
     */
    public java.lang.String getAssignedToResourceId(
    );

    /**
     * getCoordinates
     * 
     */
    public java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.LngLatT> getCoordinates(
    );

    /**
     * getCustomerReference
     * 
     */
    public java.lang.String getCustomerReference(
    );

    /**
     * getDetailsDocument
     * 
     */
    public java.lang.String getDetailsDocument(
    );

    /**
     * getGroups
     * 
     */
    public java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.OrderGroupAssignmentT> getGroups(
    );

    /**
     * getName
     * 
     */
    public java.lang.String getName(
    );

    /**
     * getOrderDate
     * 
     */
    public java.util.Date getOrderDate(
    );

    /**
     * getOrderId
     * 
     */
    public java.lang.String getOrderId(
    );

    /**
     * getPartnerId
     * 
     */
    public java.lang.String getPartnerId(
    );

    /**
     * getPartnerName
     * 
     */
    public java.lang.String getPartnerName(
    );

    /**
     * getPlannedDurationHrs
     * 
     */
    public java.math.BigDecimal getPlannedDurationHrs(
    );

    /**
     * getPositions
     * 
     */
    public java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.OrderPositionT> getPositions(
    );

    /**
     * getRelatedProductName
     * 
     */
    public java.lang.String getRelatedProductName(
    );

    /**
     * getSearchKey
     * 
     */
    public java.lang.String getSearchKey(
    );

}
