/*
 * Class proxy for Realm that creates a new instance or returns the Realm for an identity object.
 */
package org.valvivia.security.realm1.jmi1;

/**
 * Realm class interface
 *
 */
@SuppressWarnings({
	"unused"
})
public interface RealmClass extends
	javax.jmi.reflect.RefClass {

	public Realm createRealm(

	);

	public abstract Realm getRealm(
		java.lang.Object identity
	);

}
