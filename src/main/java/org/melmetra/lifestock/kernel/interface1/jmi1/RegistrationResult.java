package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * RegistrationResult
 * 
 */
public interface RegistrationResult
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.melmetra.lifestock.kernel.interface1.cci2.RegistrationResult {

    /**
     * getPrincipalName
     * 
     */
    public java.lang.String getPrincipalName(
    );

    /**
     * getStatus
     * 
     */
    public int getStatus(
    );

}
