/*
 * Static helpers answering a Principal's credential, realm and subject; each returns the cci2 type
 * by calling the matching getter on the same Principal instance.
 */
package org.valvivia.security.realm1.jmi1;

/**
 * Principal default implementations
 *
 */
@SuppressWarnings("unused")
public final class Principal$_CC {

public static org.valvivia.security.realm1.cci2.Credential $default$getCredential(
	Principal this_
){
	return this_.getCredential();
}

public static org.valvivia.security.realm1.cci2.Realm $default$getRealm(
	Principal this_
){
	return this_.getRealm();
}

public static org.valvivia.security.realm1.cci2.Subject $default$getSubject(
	Principal this_
){
	return this_.getSubject();
}

}
