/*
 * Struct-style parameter holder for Credential.request that carries only the authentication
 * context supplied to Realm1Package.createCredentialRequestParams.
 */
package org.valvivia.security.realm1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

/**
 * CredentialRequestParams Facade
 *
 */
@SuppressWarnings({
	"unused"
})
public interface CredentialRequestParams extends
	org.valvivia.security.realm1.cci2.CredentialRequestParams,
	RefStruct_1_0 {

	AuthenticationContext getContext();

}
