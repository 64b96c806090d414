package org.valvivia.security.realm1.cci2;

/**
 * AuthenticationContext query
 *
 */
public interface AuthenticationContextQuery extends
	org.w3c.cci2.AnyTypePredicate {

}
