package org.valvivia.security.authentication1.cci2;

/**
 * Password Change Parameters
 */
public interface PasswordChangeParams {

	/**
	 * Retrieve oldPassword.
	 *
	 * @return Returns the oldPassword.
	 */
	public byte[] getOldPassword(
	);

	/**
	 * Retrieve password.
	 *
	 * @return Returns the password.
	 */
	public byte[] getPassword(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type org:w3c:binary
		 * optional;
		 */
		oldPassword,

		/**
		 * structure field; field type org:w3c:binary
		 */
		password

	}

}
