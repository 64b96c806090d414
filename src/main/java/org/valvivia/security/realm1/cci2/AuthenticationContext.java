package org.valvivia.security.realm1.cci2;

/**
 * AuthenticationContext
 *
 */
public interface AuthenticationContext {

}
