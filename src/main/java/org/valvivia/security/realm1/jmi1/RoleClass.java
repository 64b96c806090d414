/*
 * Class proxy for Role that creates an instance or returns the Role for an identity object.
 */
package org.valvivia.security.realm1.jmi1;

/**
 * Role class interface
 *
 */
@SuppressWarnings({
	"unused"
})
public interface RoleClass extends
	javax.jmi.reflect.RefClass {

	public Role createRole(

	);

	public abstract Role getRole(
		java.lang.Object identity
	);

}
