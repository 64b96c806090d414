/*
 * Static helper returning a CredentialValidateParams' authentication context by calling that
 * instance's own getContext method.
 */
package org.valvivia.security.realm1.jmi1;

/**
 * CredentialValidateParams default implementations
 *
 */
@SuppressWarnings("unused")
public final class CredentialValidateParams$_CC {

public static org.valvivia.security.realm1.cci2.AuthenticationContext $default$getContext(
	CredentialValidateParams this_
){
	return this_.getContext();
}

}
