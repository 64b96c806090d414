/*
 * Adds nothing to ExternalInterfaceQuery; InterfaceApp_V1 declares operations but no fields.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface InterfaceApp_V1Query
	extends org.melmetra.lifestock.kernel.interface1.cci2.ExternalInterfaceQuery
{

}
