/*
 * Facade for a principal, a BasicObject that references a credential, a realm and a subject and
 * keeps an ordered list of localized descriptions; credential, subject and descriptions have
 * setters, while realm has only a getter.
 */
package org.valvivia.security.realm1.jmi1;

import java.util.List;

/**
 * Principal class interface
 *
 */
@SuppressWarnings({
	"unused"
})
public interface Principal extends
	org.valvivia.security.realm1.cci2.Principal,
	org.valvivia.base.jmi1.BasicObject {

	public Credential getCredential();

	public List<String> getLocalizedDescription();
	public Realm getRealm();

	public Subject getSubject();

	void setCredential(
		org.valvivia.security.realm1.cci2.Credential credential
	);

	void setLocalizedDescription(
		List<String> localizedDescription
	);

	void setSubject(
		org.valvivia.security.realm1.cci2.Subject subject
	);

}
