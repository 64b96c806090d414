package org.valvivia.security.realm1.cci2;

/**
 * Realm
 *
 */
public interface Realm extends
	org.valvivia.base.cci2.BasicObject {

}
