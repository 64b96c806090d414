/*
 * Describes a resource by two strings: its name and its resource id.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface ResourceT
{

    public enum Member
    {
        name,
        resourceId,
    }

    String getName();

    String getResourceId();

}
