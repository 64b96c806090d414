/*
 * Exposes a contract position through getters only: identifiers, name, location, pricing, quantity
 * and transport group, plus its configuration items as a list whose element type the caller
 * chooses.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import java.math.BigDecimal;
import java.util.List;

/**
 * Contract position.
 *
 */
public interface ContractPositionT
{


    String getAssignedEan(
        
    );
    
    <T extends org.melmetra.lifestock.kernel.interface1.cci2.ConfigItemT> List<T> getConfiguration(
        
    );
    
    Integer getDiscountPercent(
        
    );
    
    String getLocation(
        
    );
    
    String getName(
        
    );
    
    String getOrderPositionId(
        
    );
    
    String getPositionId(
        
    );
    
    BigDecimal getPricePerUnit(
        
    );
    
    String getProductId(
        
    );
    
    BigDecimal getQuantity(
        
    );
    
    String getTransportGroup(
        
    );
 
    /**
     * One constant per getter, named as the property without its get prefix, so features can be
     * referred to by name; keep it in step when a getter is added.
     */
    enum Member {
        assignedEan,
        configuration,
        discountPercent,
        location,
        name,
        orderPositionId,
        positionId,
        pricePerUnit,
        productId,
        quantity,
        transportGroup
    }
}
