/*
 * Parameter struct for Credential.validate, holding the authentication context plus state and
 * value byte arrays, which are the three arguments of
 * Realm1Package.createCredentialValidateParams.
 */
package org.valvivia.security.realm1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

/**
 * CredentialValidateParams Facade
 *
 */
@SuppressWarnings({
	"unused"
})
public interface CredentialValidateParams extends
	org.valvivia.security.realm1.cci2.CredentialValidateParams,
	RefStruct_1_0 {

	public byte[] getState();

	AuthenticationContext getContext();

	public byte[] getValue();

}
