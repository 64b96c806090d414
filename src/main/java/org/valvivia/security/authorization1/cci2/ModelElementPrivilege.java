package org.valvivia.security.authorization1.cci2;

/**
 * Model Element Privilege.
 *
 */
public interface ModelElementPrivilege
{

}
