package org.valvivia.security.realm1.cci2;

/**
 * Policy query
 *
 */
public interface PolicyQuery extends
	org.w3c.cci2.AnyTypePredicate {

}
