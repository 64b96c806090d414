package org.valvivia.security.realm1.cci2;

/**
 * ValidationResult
 *
 */
public interface ValidationResult {

	public String getChallenge(
	);

	public Short getCode(
	);

	public byte[] getState(
	);

	public boolean isAccepted(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type org:w3c:boolean
		 */
		accepted,

		/**
		 * structure field; field type org:w3c:string
		 * optional;
		 */
		challenge,

		/**
		 * structure field; field type org:w3c:short
		 * optional;
		 */
		code,

		/**
		 * structure field; field type org:w3c:binary
		 * optional;
		 */
		state

	}

}
