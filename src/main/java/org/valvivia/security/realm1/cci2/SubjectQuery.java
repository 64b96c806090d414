package org.valvivia.security.realm1.cci2;

/**
 * Subject query
 *
 */
public interface SubjectQuery extends
	org.w3c.cci2.AnyTypePredicate {

}
