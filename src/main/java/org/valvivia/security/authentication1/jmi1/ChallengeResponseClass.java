package org.valvivia.security.authentication1.jmi1;

import javax.jmi.reflect.RefClass;

/**
 * Challenge Response
 * 
 */
public interface ChallengeResponseClass
	extends
		RefClass
{

	/**
	 * Creates an instance of class 'ChallengeResponse'.
	 * 
	 * @return a new instance of class 'ChallengeResponse'.
	 */
	ChallengeResponse createChallengeResponse();

	/**
	 * Gets an instance of class 'ChallengeResponse' for the specified object id.
	 * 
	 * @return a instance for class 'ChallengeResponse' with the specified id.
	 */
	ChallengeResponse getChallengeResponse(Object id);

}
