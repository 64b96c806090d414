package org.valvivia.security.realm1.cci2;

/**
 * CredentialRequestParams
 *
 */
public interface CredentialRequestParams {

	public AuthenticationContext getContext(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type org:valvivia:security:realm1:AuthenticationContext
		 */
		context

	}

}
