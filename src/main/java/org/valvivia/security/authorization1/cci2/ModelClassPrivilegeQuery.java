package org.valvivia.security.authorization1.cci2;

import org.w3c.cci2.AnyTypePredicate;

/**
 * Model Class Privilege.
 *
 */
public interface ModelClassPrivilegeQuery 
	extends
		AnyTypePredicate
{
	

}
