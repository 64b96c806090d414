package org.valvivia.security.authorization1.cci2;

/**
 * Model Class Privilege.
 *
 */
public interface ModelClassPrivilege
{
}
