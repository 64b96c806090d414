/*
 * Holds the arguments for putting media: a contract id and a MediaT value.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface PutMediaParams
{

    public enum Member
    {
        contractId,
        media,
    }

    String getContractId();

    MediaT getMedia();

}
