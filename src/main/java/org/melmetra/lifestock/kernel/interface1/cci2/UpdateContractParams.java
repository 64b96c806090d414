/*
 * Wraps a single ContractT value as the argument of a contract update.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface UpdateContractParams
{

    public enum Member
    {
        contract,
    }

    ContractT getContract();

}
