/*
 * Carries eight string parameters for creating an order, from contractId to reporterId, each named
 * again in the Member enum, whose trailing comma is legal Java.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Params.
 *
 */
public interface CreateOrderParams
{

    String getContractId();
    
    String getContractTypeId();
    
    String getCustomerReference();
    
    String getName();
    
    String getNote();
    
    String getPartnerId();
    
    String getRelatedProductId();
    
    String getReporterId();
    
    enum Member {
        contractId,
        contractTypeId,
        customerReference,
        name,
        note,
        partnerId,
        relatedProductId,
        reporterId,
    }
    
}
