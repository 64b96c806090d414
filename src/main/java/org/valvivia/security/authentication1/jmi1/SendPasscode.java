package org.valvivia.security.authentication1.jmi1;

/**
 * Send Passcode
 * 
 */
public interface SendPasscode
	extends
	   org.valvivia.security.authentication1.cci2.SendPasscode,
	   Passcode
{


}
