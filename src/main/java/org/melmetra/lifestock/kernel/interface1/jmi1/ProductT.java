package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * ProductT
 * 
 */
public interface ProductT
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.ProductT {

    /**
     * getAlternateNumber
     * 
     */
    public java.lang.String getAlternateNumber(
    );

    /**
     * getBirthDate
     * 
     */
    public java.util.Date getBirthDate(
    );

    /**
     * getBreed
     * 
     */
    public java.lang.String getBreed(
    );

    /**
     * getConfiguration
     * 
     */
    public java.util.List<org.melmetra.lifestock.kernel.interface1.jmi1.ConfigItemT> getConfiguration(
    );

    /**
     * getDefaultQuantity
     * 
     */
    public java.math.BigDecimal getDefaultQuantity(
    );

    /**
     * getDescriptionExternal
     * 
     */
    public java.lang.String getDescriptionExternal(
    );

    /**
     * getDescriptionInternal
     * 
     */
    public java.lang.String getDescriptionInternal(
    );

    /**
     * getEan
     * 
     */
    public java.lang.String getEan(
    );

    /**
     * getGender
     * 
     */
    public java.lang.String getGender(
    );

    /**
     * getImageId
     * 
     */
    public java.lang.String getImageId(
    );

    /**
     * getLastCalfNr
     * 
     */
    public java.lang.String getLastCalfNr(
    );

    /**
     * getLastCalfingDate
     * 
     */
    public java.util.Date getLastCalfingDate(
    );

    /**
     * getLastWeight
     * 
     */
    public java.math.BigDecimal getLastWeight(
    );

    /**
     * getLastWeightingDate
     * 
     */
    public java.util.Date getLastWeightingDate(
    );

    /**
     * getMaxQuantity
     * 
     */
    public java.math.BigDecimal getMaxQuantity(
    );

    /**
     * getMinQuantity
     * 
     */
    public java.math.BigDecimal getMinQuantity(
    );

    /**
     * getMotherNr
     * 
     */
    public java.lang.String getMotherNr(
    );

    /**
     * getName
     * 
     */
    public java.lang.String getName(
    );

    /**
     * getOwnerId
     * 
     */
    public java.lang.String getOwnerId(
    );

    /**
     * getOwnerName
     * 
     */
    public java.lang.String getOwnerName(
    );

    /**
     * getPricePerUnit
     * 
     */
    public java.math.BigDecimal getPricePerUnit(
    );

    /**
     * getProductId
     * 
     */
    public java.lang.String getProductId(
    );

    /**
     * getProductType
     * 
     */
    public java.lang.Integer getProductType(
    );

    /**
     * getResponsibleId
     * 
     */
    public java.lang.String getResponsibleId(
    );

    /**
     * getResponsibleName
     * 
     */
    public java.lang.String getResponsibleName(
    );

    /**
     * getSalesTaxRate
     * 
     */
    public java.math.BigDecimal getSalesTaxRate(
    );

    /**
     * getSerialNumber
     * 
     */
    public java.lang.String getSerialNumber(
    );

    /**
     * getSortKey
     * 
     */
    public java.lang.String getSortKey(
    );

    /**
     * getUomName
     * 
     */
    public java.lang.String getUomName(
    );

    /**
     * isWorktime
     * 
     */
    public java.lang.Boolean isWorktime(
    );

}
