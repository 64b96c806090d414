package org.melmetra.lifestock.kernel.interface1.jmi1;

public final class UpdateContractParams$_CC {

    // Bridges the cci2 getContract() to the covariant jmi1 override
    public static org.melmetra.lifestock.kernel.interface1.cci2.ContractT $default$getContract(
        org.melmetra.lifestock.kernel.interface1.jmi1.UpdateContractParams _this
    ) {
        return _this.getContract();
    }

}
