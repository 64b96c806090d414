package org.valvivia.security.authentication1.cci2;

/**
 * Challenge Response
 * 
 */
public interface ChallengeResponse
	extends
		Credential
{

}
