/*
 * Exposes one string parameter, contractId, with its Member enum name.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Params.
 *
 */
public interface ContractCompleteParams
{

    String getContractId(
        
    );
    
    enum Member {
        contractId
    }
    
}
