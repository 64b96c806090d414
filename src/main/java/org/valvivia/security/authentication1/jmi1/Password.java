package org.valvivia.security.authentication1.jmi1;

/**
 * Password
 * 
 */
public interface Password
	extends
		org.valvivia.security.authentication1.cci2.Password,
		Credential
{

	/**
	 * Change the password.
	 *
	 * @param	value		a data structure holding parameters
	 *
	 */
	public org.valvivia.base.jmi1.Void change(
		org.valvivia.security.authentication1.jmi1.PasswordChangeParams value
	);

}
