/*
 * Facade for a credential tied to a subject; request and validate each take a parameter struct and
 * return a ValidationResult whose accepted flag, code, challenge and state carry the outcome.
 */
package org.valvivia.security.realm1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefObject_1_0;

/**
 * Credential Facade
 *
 */
@SuppressWarnings({
	"unused"
})
public interface Credential extends
	org.valvivia.security.realm1.cci2.Credential,
	RefObject_1_0 {

	public abstract ValidationResult request(
		CredentialRequestParams arg0
	);
	public abstract Subject getSubject();

	void setSubject(
		org.valvivia.security.realm1.cci2.Subject subject
	);
	public ValidationResult validate(
		CredentialValidateParams arg0
	);

}
