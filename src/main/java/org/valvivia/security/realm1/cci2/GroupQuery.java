package org.valvivia.security.realm1.cci2;

/**
 * Group query
 *
 */
public interface GroupQuery extends
	org.valvivia.security.realm1.cci2.PrincipalQuery {

}
