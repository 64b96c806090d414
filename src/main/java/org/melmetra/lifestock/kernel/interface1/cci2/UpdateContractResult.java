/*
 * Reports the outcome of a contract update as a single int status.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface UpdateContractResult
{

    public enum Member
    {
        status,
    }

    int getStatus();

}
