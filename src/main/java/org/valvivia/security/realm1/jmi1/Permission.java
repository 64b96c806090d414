/*
 * Facade for a permission linking a privilege with a set of action names and an ordered list of
 * localized descriptions; getRealm returns a Role and, unlike privilege, has no setter.
 */
package org.valvivia.security.realm1.jmi1;

import java.util.List;
import java.util.Set;

import org.valvivia.base.jmi1.BasicObject;

/**
 * Permission Facade
 *
 */
@SuppressWarnings({
	"unused"
})
public interface Permission extends
	org.valvivia.security.realm1.cci2.Permission,
	BasicObject {

	public Set<String> getAction();

	public List<String> getLocalizedDescription();
	public Privilege getPrivilege();

	public Role getRealm();

	void setAction(
		Set<String> action
	);

	void setLocalizedDescription(
		List<String> localizedDescription
	);

	void setPrivilege(
		org.valvivia.security.realm1.cci2.Privilege privilege
	);

}
