package org.valvivia.security.authentication1.jmi1;

import javax.jmi.reflect.RefClass;

/**
 * Password
 * 
 */
public interface PasswordClass
	extends
		RefClass
{

	/**
	 * Creates an instance of class 'Password'.
	 * 
	 * @return a new instance of class 'Password'.
	 */
	Password createPassword();

	/**
	 * Gets an instance of class 'Password' for the specified object id.
	 * 
	 * @return a instance for class 'Password' with the specified id.
	 */
	Password getPassword(Object id);

}
