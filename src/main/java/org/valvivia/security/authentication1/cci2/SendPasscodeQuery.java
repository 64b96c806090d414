package org.valvivia.security.authentication1.cci2;

/**
 * Send Passcode
 * 
 */
public interface SendPasscodeQuery
	extends
		PasscodeQuery
{

}
