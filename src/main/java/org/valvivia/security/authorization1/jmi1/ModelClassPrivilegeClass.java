package org.valvivia.security.authorization1.jmi1;

import javax.jmi.reflect.RefClass;

/**
 * Model Class Privilege.
 *
 */
public interface ModelClassPrivilegeClass
	extends
		RefClass
{

	/**
	 * Creates an instance of class 'ModelClassPrivilege'.
	 *
	 * @return a new instance of class 'ModelClassPrivilege'.
	 */
	ModelClassPrivilege createModelClassPrivilege(
	);


	/**
	 * Gets an instance of class 'ModelClassPrivilege'
	 * for the specified object id.
	 *
	 * @param id
	 * @return a instance for class 'ModelClassPrivilege'
	 *         with the specified id.
	 */
	ModelClassPrivilege getModelClassPrivilege(
		Object id
	);

}
