package org.valvivia.security.realm1.cci2;

/**
 * Role
 *
 */
public interface Role extends
	org.valvivia.base.cci2.BasicObject {

}
