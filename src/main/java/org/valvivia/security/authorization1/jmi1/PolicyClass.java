package org.valvivia.security.authorization1.jmi1;

import javax.jmi.reflect.RefClass;

/**
 * Segment Based Policy.
 *
 */
public interface PolicyClass
	extends
		RefClass
{

	/**
	 * Creates an instance of class 'Policy'.
	 *
	 * @return a new instance of class 'Policy'.
	 */
	Policy createPolicy(
	);


	/**
	 * Gets an instance of class 'Policy'
	 * for the specified object id.
	 *
	 * @param id
	 * @return a instance for class 'Policy'
	 *         with the specified id.
	 */
	Policy getPolicy(
		Object id
	);

}
