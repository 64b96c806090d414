package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * UpdateContractResult
 * 
 */
public interface UpdateContractResult
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.UpdateContractResult {

    /**
     * getStatus
     * 
     */
    public int getStatus(
    );

}
