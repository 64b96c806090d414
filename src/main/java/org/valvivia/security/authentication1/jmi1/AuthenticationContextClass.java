package org.valvivia.security.authentication1.jmi1;

import javax.jmi.reflect.RefClass;

/**
 * Authentication Context
 * 
 */
public interface AuthenticationContextClass
	extends
		RefClass
{

	/**
	 * Creates an instance of class 'AuthenticationContext'.
	 * 
	 * @return a new instance of class 'AuthenticationContext'.
	 */
	AuthenticationContext createAuthenticationContext();

	/**
	 * Gets an instance of class 'AuthenticationContext' for the specified object id.
	 * 
	 * @return a instance for class 'AuthenticationContext' with the specified id.
	 */
	AuthenticationContext getAuthenticationContext(Object id);

}
