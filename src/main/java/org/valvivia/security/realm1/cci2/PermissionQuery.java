package org.valvivia.security.realm1.cci2;

/**
 * Permission query
 *
 */
public interface PermissionQuery extends
	org.valvivia.base.cci2.BasicObjectQuery {

}
