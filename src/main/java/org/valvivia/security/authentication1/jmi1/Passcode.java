package org.valvivia.security.authentication1.jmi1;

/**
 * Passcode
 * 
 */
public interface Passcode 
	extends
		org.valvivia.security.authentication1.cci2.Passcode,
		Credential
{

}
