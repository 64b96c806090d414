package org.valvivia.security.authentication1.cci2;

/**
 * Passcode
 * 
 */
public interface Passcode
	extends
		Credential
{

}
