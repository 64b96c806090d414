/*
 * Exposes a contract through getters: identifiers, dates, amounts, related ids, media ids,
 * configuration items and a list of positions typed by the caller. Operation and pending come back
 * as primitives, so they always have a value, while the other getters return object types that
 * allow null.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Contract.
 *
 */
public interface ContractT
{


    String getComment(
        
    );
    
    <T extends org.melmetra.lifestock.kernel.interface1.cci2.ConfigItemT> List<T> getConfiguration(
        
    );
    
    Date getContractDate(
        
    );
    
    String getContractId(
        
    );
    
    List<String> getMediaIds(
        
    );
    
    int getOperation(
        
    );
    
    String getOrderId(
        
    );
    
    BigDecimal getPaidAmount(
        
    );
    
    String getPartnerId(
        
    );
    
    boolean isPending(
        
    );
    
    <T extends org.melmetra.lifestock.kernel.interface1.cci2.ContractPositionT> List<T> getPositions(
        
    );
    
    String getRelatedProductId(
        
    );
    
    String getReporterId(
        
    );
    
    String getResourceId(
        
    );
    
    String getRouteId(
        
    );
    
    Date getRoutePlannedExecutionAt(
        
    );
    
    String getThirdpartyId(
        
    );
    
    BigDecimal getTotalAmountIncludingTax(
        
    );
    
    String getTypeId(
        
    );

    /**
     * One constant per getter in alphabetical order, including pending for isPending; inserting a
     * constant shifts the ordinals of every constant after it.
     */
    enum Member {
        comment,
        configuration,
        contractDate,
        contractId,
        mediaIds,
        operation,
        orderId,
        paidAmount,
        partnerId,
        pending,
        positions,
        relatedProductId,
        reporterId,
        resourceId,
        routeId,
        routePlannedExecutionAt,
        thirdpartyId,
        totalAmountIncludingTax,
        typeId
    }
}
