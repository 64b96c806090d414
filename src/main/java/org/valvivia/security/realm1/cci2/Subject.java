package org.valvivia.security.realm1.cci2;

/**
 * Subject
 *
 */
public interface Subject {

}
