package org.valvivia.security.realm1.cci2;

/**
 * CredentialValidateParams
 *
 */
public interface CredentialValidateParams {

	public AuthenticationContext getContext(
	);

	public byte[] getState(
	);

	public byte[] getValue(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type org:valvivia:security:realm1:AuthenticationContext
		 */
		context,

		/**
		 * structure field; field type org:w3c:binary
		 * optional;
		 */
		state,

		/**
		 * structure field; field type org:w3c:binary
		 */
		value

	}

}
