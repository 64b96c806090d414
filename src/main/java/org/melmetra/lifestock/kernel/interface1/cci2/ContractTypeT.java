/*
 * Exposes the settings of a contract type through getters: identifiers and names of linked groups
 * and classifications, numeric rules, flags, add-on codes and configuration items.
 * contractTypeType and reportType are primitives and always carry a value; every other scalar
 * getter returns a boxed or String type, so null is possible.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.List;

/**
 * Contract type.
 *
 */
public interface ContractTypeT
{


    /**
     * Add-on codes are held as Integer elements, and ContractTypeTQuery treats the list as a
     * multivalued attribute.
     */
    List<Integer> getAddOn(
        
    );
    
    Integer getAllowedBackdatingDays(
        
    );
    
    Integer getCalculationRule(
        
    );
    
    /**
     * Boolean flags here are boxed, so unboxing a null result into a boolean throws
     * NullPointerException; compare with Boolean.TRUE.equals instead.
     */
    Boolean isCanCreateOrder(
        
    );
    
    Boolean isCanCreateRelatedProduct(
        
    );
    
    String getClientGroupId(
        
    );
    
    String getClientGroupName(
        
    );
    
    <T extends org.melmetra.lifestock.kernel.interface1.cci2.ConfigItemT> List<T> getConfiguration(
        
    );
    
    String getContractTypeId(
        
    );
    
    /**
     * Returned as a primitive short, the same width as the Short used for priority and
     * inventoryBookings.
     */
    short getContractTypeType(
        
    );
    
    Boolean isCopyOrderPositions(
        
    );
    
    Boolean isCreateDispoPositionsWithQuantity(
        
    );
    
    String getExtendedProductClassificationId(
        
    );
    
    /**
     * inventoryBookings is a Short, and ContractTypeTQuery compares it as Short too.
     */
    Short getInventoryBookings(
        
    );
    
    String getName(
        
    );
    
    String getOrderGroupId(
        
    );
    
    String getOrderGroupName(
        
    );
    
    String getPositionTemplate(
        
    );
    
    Short getPriority(
        
    );
    
    String getProductClassificationAutoId(
        
    );
    
    String getProductClassificationAutoName(
        
    );
    
    String getProductClassificationId(
        
    );
    
    String getProductClassificationName(
        
    );
    
    String getRelatedProductClassificationId(
        
    );
    
    String getRelatedProductClassificationName(
        
    );
    
    Boolean isRelatedProductIsCustomerSpecific(
        
    );
    
    int getReportType(
        
    );
    
    Boolean isShortenedPositionCreation(
        
    );
    
    Boolean isSticky(
        
    );
    
    String getThirdpartyGroupId(
        
    );
    
    String getThirdpartyGroupName(
        
    );
    
    String getThirdpartyLabel(
        
    );
    
    /**
     * One constant per getter in alphabetical order, with is-prefixed flags listed under their
     * bare names such as sticky and canCreateOrder.
     */
    enum Member {
        addOn,
        allowedBackdatingDays,
        calculationRule,
        canCreateOrder,
        canCreateRelatedProduct,
        clientGroupId,
        clientGroupName,
        configuration,
        contractTypeId,
        contractTypeType,
        copyOrderPositions,
        createDispoPositionsWithQuantity,
        extendedProductClassificationId,
        inventoryBookings,
        name,
        orderGroupId,
        orderGroupName,
        positionTemplate,
        priority,
        productClassificationAutoId,
        productClassificationAutoName,
        productClassificationId,
        productClassificationName,
        relatedProductClassificationId,
        relatedProductClassificationName,
        relatedProductIsCustomerSpecific,
        reportType,
        shortenedPositionCreation,
        sticky,
        thirdpartyGroupId,
        thirdpartyGroupName,
        thirdpartyLabel
    }
 
}
