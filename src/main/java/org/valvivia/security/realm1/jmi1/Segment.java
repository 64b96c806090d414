/*
 * Facade for a segment that extends the base Segment and holds realms as keyed children; addRealm
 * and getRealm follow the same three-overload key and forceCreate pattern as Policy, Realm and
 * Role.
 */
package org.valvivia.security.realm1.jmi1;

import java.util.List;

/**
 * Segment Facade
 *
 */
@SuppressWarnings({
	"unused"
})
public interface Segment extends
	org.valvivia.security.realm1.cci2.Segment,
	org.valvivia.base.jmi1.Segment {

	public void addRealm(
		boolean forceCreate,
		String key, 
		Realm realm
	);

	public void addRealm(
		String key,
		Realm realm
	);

	public void addRealm(
		Realm realm
	);

	public <T extends Realm> List<T> getRealm(
	    org.valvivia.security.realm1.cci2.RealmQuery query
	);

	public Realm getRealm(
		boolean forceCreate, String key
	);

	public Realm getRealm(
		String key
	);

}
