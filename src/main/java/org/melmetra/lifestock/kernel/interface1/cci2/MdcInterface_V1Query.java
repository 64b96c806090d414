/*
 * Declares a query type that adds no members beyond ExternalInterfaceQuery.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface MdcInterface_V1Query
	extends org.melmetra.lifestock.kernel.interface1.cci2.ExternalInterfaceQuery
{

}
