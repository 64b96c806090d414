/*
 * Facade for a privilege, a BasicObject with a set of action names and an ordered list of
 * localized descriptions, each with a getter and a setter.
 */
package org.valvivia.security.realm1.jmi1;

import java.util.List;
import java.util.Set;

import org.valvivia.base.jmi1.BasicObject;

/**
 * Privilege Facade
 *
 */
@SuppressWarnings({
	"unused"
})
public interface Privilege extends
	org.valvivia.security.realm1.cci2.Privilege,
	BasicObject {

	public Set<String> getAction();

	public List<String> getLocalizedDescription();

	void setAction(
		Set<String> action
	);

	void setLocalizedDescription(
		List<String> localizedDescription
	);

}
