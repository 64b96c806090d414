package org.valvivia.security.realm1.cci2;

/**
 * Privilege query
 *
 */
public interface PrivilegeQuery extends
	org.valvivia.base.cci2.BasicObjectQuery {

}
