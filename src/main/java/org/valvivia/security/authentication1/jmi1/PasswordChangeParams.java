package org.valvivia.security.authentication1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

/**
 * Password Change Parameters
 */
public interface PasswordChangeParams
	extends
		RefStruct_1_0,
		org.valvivia.security.authentication1.cci2.PasswordChangeParams
{

	/**
	 * Retrieve oldPassword.
	 *
	 * @return Returns the oldPassword.
	 */
	@Override
	byte[] getOldPassword(
	);

	/**
	 * Retrieve password.
	 * 
	 * @return Returns the password.
	 */
	@Override
	byte[] getPassword();

}
