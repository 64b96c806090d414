/*
 * Class proxy for Permission that creates a fresh instance or returns the Permission for an
 * identity object.
 */
package org.valvivia.security.realm1.jmi1;

/**
 * Permission class interface
 *
 */
@SuppressWarnings({
	"unused"
})
public interface PermissionClass extends
	javax.jmi.reflect.RefClass {

	public Permission createPermission(

	);

	public abstract Permission getPermission(
		java.lang.Object identity
	);

}
