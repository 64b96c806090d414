/*
 * Carries a registration outcome: the principal name and an int status.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface RegistrationResult
{

    public enum Member
    {
        principalName,
        status,
    }

    String getPrincipalName();

    int getStatus();

}
