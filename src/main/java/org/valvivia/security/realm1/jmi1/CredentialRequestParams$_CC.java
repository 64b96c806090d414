/*
 * Static helper returning a CredentialRequestParams' authentication context by calling that
 * instance's own getContext.
 */
package org.valvivia.security.realm1.jmi1;

/**
 * CredentialRequestParams default implementations
 *
 */
@SuppressWarnings("unused")
public final class CredentialRequestParams$_CC {

public static org.valvivia.security.realm1.cci2.AuthenticationContext $default$getContext(
	CredentialRequestParams this_
){
	return this_.getContext();
}

}
