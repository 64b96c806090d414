package org.valvivia.security.realm1.cci2;

/**
 * Principal query
 *
 */
public interface PrincipalQuery extends
	org.valvivia.base.cci2.BasicObjectQuery {

}
