/*
 * Class proxy for Group: createGroup makes a new instance, and getGroup returns the Group for an
 * identity object.
 */
package org.valvivia.security.realm1.jmi1;

/**
 * Group class interface
 *
 */
@SuppressWarnings({
	"unused"
})
public interface GroupClass extends
	javax.jmi.reflect.RefClass {

	public Group createGroup(

	);

	public abstract Group getGroup(
		java.lang.Object identity
	);

}
