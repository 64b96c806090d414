package org.valvivia.security.realm1.cci2;

/**
 * Principal
 *
 */
public interface Principal extends
	org.valvivia.base.cci2.BasicObject {

}
