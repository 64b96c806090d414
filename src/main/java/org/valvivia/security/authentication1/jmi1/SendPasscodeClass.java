package org.valvivia.security.authentication1.jmi1;

import javax.jmi.reflect.RefClass;

/**
 * Send Passcode
 * 
 */
public interface SendPasscodeClass
	extends
		RefClass
{

	/**
	 * Creates an instance of class 'SendPasscode'.
	 * 
	 * @return a new instance of class 'SendPasscode'.
	 */
	SendPasscode createSendPasscode();

	/**
	 * Gets an instance of class 'SendPasscode' for the specified object id.
	 * 
	 * @return a instance for class 'SendPasscode' with the specified id.
	 */
	SendPasscode getSendPasscode(Object id);

}
