package org.valvivia.security.authentication1.cci2;

/**
 * Password
 * 
 */
public interface PasswordQuery
	extends
		CredentialQuery
{

}
