package org.valvivia.security.authentication1.spi2;

/**
* This is the interface for the password credential. The structure of
* the password is not defined.
*
*/
public interface Password 
	extends 
	    org.valvivia.security.authentication1.cci2.Password
{

	/**
	* Retrieve password. 
	*
	*/
	@Override
	public String getPassword(
	);

	/**
	* Set password. 
	*
	*/
	@Override
	public void setPassword(
		String value
	);

}
