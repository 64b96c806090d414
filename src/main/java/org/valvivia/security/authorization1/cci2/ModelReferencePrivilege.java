package org.valvivia.security.authorization1.cci2;

/**
 * Model Reference Privilege.
 *
 */
public interface ModelReferencePrivilege
{

}
