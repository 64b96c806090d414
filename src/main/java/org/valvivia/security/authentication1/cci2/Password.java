package org.valvivia.security.authentication1.cci2;

/**
 * Password
 * 
 */
public interface Password
	extends
		Credential
{

	/**
	 * Retrieves the value of the <code>password</code> attribute.
	 *
	 * @return the value of the attribute
	 */
	public String getPassword(
	);

	/**
	 * Sets the value of the <code>password</code> attribute.
	 *
	 * @param value
	 *          the new value of the attribute
	 */
	public void setPassword(
		String value
	);

}
