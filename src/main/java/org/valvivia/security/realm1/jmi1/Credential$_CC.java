/*
 * Static helper answering a Credential's subject by calling that instance's own getSubject.
 */
package org.valvivia.security.realm1.jmi1;

/**
 * Credential default implementations
 *
 */
@SuppressWarnings("unused")
public final class Credential$_CC {

public static org.valvivia.security.realm1.cci2.Subject $default$getSubject(
	Credential this_
){
	return this_.getSubject();
}

}
