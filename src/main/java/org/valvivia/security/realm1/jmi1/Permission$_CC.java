/*
 * Static helpers answering a Permission's privilege and realm by calling that instance's own
 * getters; the realm helper returns a cci2 Role, matching Permission.getRealm.
 */
package org.valvivia.security.realm1.jmi1;

/**
 * Permission default implementations
 *
 */
@SuppressWarnings("unused")
public final class Permission$_CC {

public static org.valvivia.security.realm1.cci2.Privilege $default$getPrivilege(
	Permission this_
){
	return this_.getPrivilege();
}

public static org.valvivia.security.realm1.cci2.Role $default$getRealm(
	Permission this_
){
	return this_.getRealm();
}

}
