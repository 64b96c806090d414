/*
 * Holds the two string arguments of a device reservation: device id and login id.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface ReserveDeviceParams
{

    public enum Member
    {
        deviceId,
        loginId,
    }

    String getDeviceId();

    String getLoginId();

}
