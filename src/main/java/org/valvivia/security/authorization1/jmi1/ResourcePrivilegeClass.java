package org.valvivia.security.authorization1.jmi1;

import javax.jmi.reflect.RefClass;

/**
 * Resource Privilege
 *
 */

public interface ResourcePrivilegeClass
	extends
		RefClass
{

	/**
	 * Creates an instance of class 'ResourcePrivilege'.
	 *
	 * @return a new instance of class 'ResourcePrivilege'.
	 */
	ResourcePrivilege createResourcePrivilege(
	);


	/**
	 * Gets an instance of class 'ResourcePrivilege'
	 * for the specified object id.
	 *
	 * @param id
	 * @return a instance for class 'ResourcePrivilege'
	 *         with the specified id.
	 */
	ResourcePrivilege getResourcePrivilege(
		Object id
	);

}
