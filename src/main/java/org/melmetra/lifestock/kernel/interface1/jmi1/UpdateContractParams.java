package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * UpdateContractParams
 * 
 */
public interface UpdateContractParams
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.UpdateContractParams {

    /**
     * getContract
     * 
     */
    public org.melmetra.lifestock.kernel.interface1.jmi1.ContractT getContract(
    );

}
