/*
 * Facade for a realm that belongs to a segment and holds principals as keyed children.
 * addPrincipal takes the principal alone, with a key, or with forceCreate and a key; getPrincipal
 * takes a query and returns a caller-typed list, or it takes a key with an optional forceCreate
 * flag.
 */
package org.valvivia.security.realm1.jmi1;

import java.util.List;

import org.valvivia.base.jmi1.BasicObject;

/**
 * Realm Facade
 *
 */
@SuppressWarnings({
	"unused"
})
public interface Realm extends
	org.valvivia.security.realm1.cci2.Realm,
	BasicObject {

	public void addPrincipal(
		boolean forceCreate,
		String key, 
		Principal principal
	);

	public void addPrincipal(
		String key,
		Principal principal
	);

	public void addPrincipal(
		Principal principal
	);

	public <T extends Principal> List<T> getPrincipal(
	    org.valvivia.security.realm1.cci2.PrincipalQuery query
	);

	public Principal getPrincipal(
		boolean forceCreate, String key
	);

	public Principal getPrincipal(
		String key
	);

	public Segment getSegment();

}
