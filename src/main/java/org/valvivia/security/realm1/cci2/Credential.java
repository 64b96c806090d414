package org.valvivia.security.realm1.cci2;

/**
 * Credential
 *
 */
public interface Credential {

}
