package org.valvivia.security.realm1.cci2;

/**
 * Credential query
 *
 */
public interface CredentialQuery extends
	org.w3c.cci2.AnyTypePredicate {

}
