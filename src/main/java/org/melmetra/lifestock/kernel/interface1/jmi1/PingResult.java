package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * PingResult
 * 
 */
public interface PingResult
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.PingResult {

    /**
     * getStatus
     * 
     */
    public int getStatus(
    );

}
