package org.valvivia.security.authentication1.cci2;

/**
 * Passcode
 * 
 */
public interface PasscodeQuery
	extends
		CredentialQuery
{

}
