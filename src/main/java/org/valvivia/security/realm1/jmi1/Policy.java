/*
 * Facade for a policy holding privileges and roles as keyed children. For each kind, add accepts
 * the child alone, with a key, or with forceCreate and a key. get accepts a query and returns a
 * list typed to the caller's chosen subtype, or it accepts a key with an optional forceCreate
 * flag.
 */
package org.valvivia.security.realm1.jmi1;

import java.util.List;

import org.valvivia.base.accessor.jmi.cci.RefObject_1_0;

/**
 * Policy Facade
 *
 */
@SuppressWarnings({
	"unused"
})
public interface Policy extends
	org.valvivia.security.realm1.cci2.Policy,
	RefObject_1_0 {

	public void addPrivilege(
		boolean forceCreate,
		String key, 
		Privilege privilege
	);

	public void addPrivilege(
		String key,
		Privilege privilege
	);

	public void addPrivilege(
		Privilege privilege
	);

	public void addRole(
		boolean forceCreate,
		String key, 
		Role role
	);

	public void addRole(
		String key,
		Role role
	);

	public void addRole(
		Role role
	);

	public <T extends Privilege> List<T> getPrivilege(
	    org.valvivia.security.realm1.cci2.PrivilegeQuery query
	);

	public Privilege getPrivilege(
		boolean forceCreate, String key
	);

	public Privilege getPrivilege(
		String key
	);

	public <T extends Role> List<T> getRole(
	    org.valvivia.security.realm1.cci2.RoleQuery query
	);

	public Role getRole(
		boolean forceCreate, String key
	);

	public Role getRole(
		String key
	);

}
