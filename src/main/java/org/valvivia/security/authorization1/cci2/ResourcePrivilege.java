package org.valvivia.security.authorization1.cci2;

/**
 * Resource Privilege
 *
 */

public interface ResourcePrivilege
{

}
