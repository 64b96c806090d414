package org.valvivia.security.authentication1.jmi1;

/**
 * Challenge Response
 * 
 */
public interface ChallengeResponse
	extends
		org.valvivia.security.authentication1.cci2.ChallengeResponse,
		Credential
{

}
