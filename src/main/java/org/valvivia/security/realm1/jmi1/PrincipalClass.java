/*
 * Class proxy for Principal that creates a new instance or returns the Principal for an identity
 * object.
 */
package org.valvivia.security.realm1.jmi1;

/**
 * Principal class interface
 *
 */
@SuppressWarnings({
	"unused"
})
public interface PrincipalClass extends
	javax.jmi.reflect.RefClass {

	public Principal createPrincipal(

	);

	public abstract Principal getPrincipal(
		java.lang.Object identity
	);

}
