/*
 * Declares no members, so queries on it use only the conditions AnyTypePredicate offers.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface ExternalInterfaceQuery
	extends org.w3c.cci2.AnyTypePredicate
{

}
