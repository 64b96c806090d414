package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * OrderPositionT
 * 
 */
public interface OrderPositionT
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.OrderPositionT {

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
     * getPositionId
     * 
     */
    public java.lang.String getPositionId(
    );

    /**
     * getProductId
     * 
     */
    public java.lang.String getProductId(
    );

    /**
     * getQuantity
     * 
     */
    public java.math.BigDecimal getQuantity(
    );

}
