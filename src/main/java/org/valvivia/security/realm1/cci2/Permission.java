package org.valvivia.security.realm1.cci2;

/**
 * Permission
 *
 */
public interface Permission extends
	org.valvivia.base.cci2.BasicObject {

}
