package org.valvivia.security.realm1.cci2;

/**
 * Role query
 *
 */
public interface RoleQuery extends
	org.valvivia.base.cci2.BasicObjectQuery {

}
