/*
 * Class proxy for Privilege that creates a new instance or returns the Privilege for an identity
 * object.
 */
package org.valvivia.security.realm1.jmi1;

/**
 * Privilege class interface
 *
 */
@SuppressWarnings({
	"unused"
})
public interface PrivilegeClass extends
	javax.jmi.reflect.RefClass {

	public Privilege createPrivilege(

	);

	public abstract Privilege getPrivilege(
		java.lang.Object identity
	);

}
