package org.valvivia.security.authorization1.cci2;

import org.w3c.cci2.AnyTypePredicate;

/**
 * Resource Privilege
 *
 */

public interface ResourcePrivilegeQuery
	extends
		AnyTypePredicate
{
	

}
