package org.valvivia.security.authentication1.cci2;

/**
 * Send Passcode
 * 
 */
public interface SendPasscode
	extends
		Passcode
{

}
