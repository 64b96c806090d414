package org.valvivia.security.authentication1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

/**
 * Credential Reset Parameters
 */
public interface CredentialResetParams
	extends
		RefStruct_1_0,
		org.valvivia.security.authentication1.cci2.CredentialResetParams
{

	/**
	 * Retrieve value.
	 * 
	 * @return Returns the value.
	 */
	@Override
	byte[] getValue();

}
