/*
 * Static helpers that answer the realm and subject of an AuthenticationContext by calling getRealm
 * and getSubject on that same instance.
 */
package org.valvivia.security.realm1.jmi1;

/**
 * AuthenticationContext default implementations
 *
 */
@SuppressWarnings("unused")
public final class AuthenticationContext$_CC {

public static org.valvivia.security.realm1.cci2.Realm $default$getRealm(
	AuthenticationContext this_
){
	return this_.getRealm();
}

public static org.valvivia.security.realm1.cci2.Subject $default$getSubject(
	AuthenticationContext this_
){
	return this_.getSubject();
}

}
