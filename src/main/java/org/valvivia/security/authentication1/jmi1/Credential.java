package org.valvivia.security.authentication1.jmi1;

import org.valvivia.base.jmi1.BasicObject;

/**
 * This is an abstraction which includes credentials such as passwords,
 * passcodes and keys.
 */
public interface Credential 
	extends
		org.valvivia.security.authentication1.cci2.Credential,
		BasicObject,
		org.valvivia.security.realm1.jmi1.Credential
{

	/**
	 * Replaces a credential value.
	 *
	 * @param	value		a data structure holding parameters
	 *
	 */
	public org.valvivia.base.jmi1.Void reset(
		org.valvivia.security.authentication1.jmi1.CredentialResetParams value
	);

}
