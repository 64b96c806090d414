package org.valvivia.security.realm1.cci2;

/**
 * Group
 *
 */
public interface Group extends
	org.valvivia.security.realm1.cci2.Principal {

}
