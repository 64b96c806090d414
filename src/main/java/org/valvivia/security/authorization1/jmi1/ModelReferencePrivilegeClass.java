package org.valvivia.security.authorization1.jmi1;

import javax.jmi.reflect.RefClass;

/**
 * Model Reference Privilege.
 *
 */
public interface ModelReferencePrivilegeClass
	extends
		RefClass
{

	/**
	 * Creates an instance of class 'ModelReferencePrivilege'.
	 *
	 * @return a new instance of class 'ModelReferencePrivilege'.
	 */
	ModelReferencePrivilege createModelReferencePrivilege(
	);


	/**
	 * Gets an instance of class 'ModelReferencePrivilege'
	 * for the specified object id.
	 *
	 * @param id
	 * @return a instance for class 'ModelReferencePrivilege'
	 *         with the specified id.
	 */
	ModelReferencePrivilege getModelReferencePrivilege(
		Object id
	);

}
