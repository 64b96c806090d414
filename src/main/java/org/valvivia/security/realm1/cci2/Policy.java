package org.valvivia.security.realm1.cci2;

/**
 * Policy
 *
 */
public interface Policy {

}
