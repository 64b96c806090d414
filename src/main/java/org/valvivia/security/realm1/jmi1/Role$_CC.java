/*
 * Static helper answering a Role's policy by calling that Role's own getPolicy.
 */
package org.valvivia.security.realm1.jmi1;

/**
 * Role default implementations
 *
 */
@SuppressWarnings("unused")
public final class Role$_CC {

public static org.valvivia.security.realm1.cci2.Policy $default$getPolicy(
	Role this_
){
	return this_.getPolicy();
}

}
