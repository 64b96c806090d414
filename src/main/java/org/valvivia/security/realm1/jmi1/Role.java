/*
 * Facade for a role that belongs to a policy, holds permissions as keyed children and keeps an
 * ordered list of localized descriptions. addPermission takes the permission alone, with a key, or
 * with forceCreate and a key; getPermission takes a query and returns a caller-typed list, or it
 * takes a key with an optional forceCreate flag.
 */
package org.valvivia.security.realm1.jmi1;

import java.util.List;

import org.valvivia.base.jmi1.BasicObject;

/**
 * Role Facade
 *
 */
@SuppressWarnings({
	"unused"
})
public abstract interface Role extends
	org.valvivia.security.realm1.cci2.Role,
	BasicObject {

	public void addPermission(
		boolean forceCreate,
		String key, 
		Permission permission
	);

	public void addPermission(
		String key,
		Permission permission
	);

	public void addPermission(
		Permission permission
	);

	public List<String> getLocalizedDescription();

	public <T extends Permission> List<T> getPermission(
	    org.valvivia.security.realm1.cci2.PermissionQuery query
	);

	public Permission getPermission(
		boolean forceCreate, String key
	);

	public Permission getPermission(
		String key
	);
	public Policy getPolicy();

	void setLocalizedDescription(
		List<String> localizedDescription
	);

}
