/*
 * Struct returned by Credential.request and validate; it exposes only getters for the accepted
 * flag, challenge string, boxed Short code and state bytes, all set through
 * Realm1Package.createValidationResult.
 */
package org.valvivia.security.realm1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

/**
 * ValidationResult Facade
 *
 */
@SuppressWarnings({
	"unused"
})
public interface ValidationResult extends
	org.valvivia.security.realm1.cci2.ValidationResult,
	RefStruct_1_0 {

	public byte[] getState();

	public Short getCode();

	public java.lang.String getChallenge();

	public boolean isAccepted();

}
