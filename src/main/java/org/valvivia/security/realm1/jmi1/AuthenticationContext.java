/*
 * Facade for an authentication context that pairs a realm with a subject; the getters return the
 * jmi1 types, while the setters accept the broader cci2 types.
 */
package org.valvivia.security.realm1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefObject_1_0;

/**
 * AuthenticationContext Facade
 *
 */
@SuppressWarnings({
	"unused"
})
public interface AuthenticationContext extends
	org.valvivia.security.realm1.cci2.AuthenticationContext,
	RefObject_1_0 {

	public Realm getRealm();

	public Subject getSubject();

	void setRealm(
		org.valvivia.security.realm1.cci2.Realm realm
	);

	void setSubject(
		org.valvivia.security.realm1.cci2.Subject subject
	);

}
