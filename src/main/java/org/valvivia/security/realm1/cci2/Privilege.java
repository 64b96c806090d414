package org.valvivia.security.realm1.cci2;

/**
 * Privilege
 *
 */
public interface Privilege extends
	org.valvivia.base.cci2.BasicObject {

}
