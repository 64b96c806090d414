package org.valvivia.security.authentication1.cci2;

import java.util.List;

/**
 * Credential Reset Parameters
 */
public interface CredentialResetParams {

	/**
	 * Retrieve challenge.
	 *
	 * @return Returns the challenge.
	 */
	public List<byte[]> getChallenge(
	);

	/**
	 * Retrieve value.
	 *
	 * @return Returns the value.
	 */
	public byte[] getValue(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type org:w3c:binary
		 * list;
		 */
		challenge,

		/**
		 * structure field; field type org:w3c:binary
		 */
		value

	}

}
