package org.valvivia.security.authentication1.jmi1;

import javax.jmi.reflect.RefClass;

/**
 * Passcode
 * 
 */
public interface PasscodeClass
	extends
		RefClass
{

	/**
	 * Creates an instance of class 'Passcode'.
	 * 
	 * @return a new instance of class 'Passcode'.
	 */
	Passcode createPasscode();

	/**
	 * Gets an instance of class 'Passcode' for the specified object id.
	 * 
	 * @return a instance for class 'Passcode' with the specified id.
	 */
	Passcode getPasscode(Object id);

}
