package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Query predicates and orders for contract completion params.
 *
 */
public interface ContractCompleteParamsQuery
    extends org.w3c.cci2.AnyTypePredicate
{


    org.w3c.cci2.StringTypePredicate contractId(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByContractId(
        
    );
    
}
