package org.valvivia.security.authentication1.cci2;

/**
 * This is an abstraction which includes credentials such as passwords,
 * passcodes and keys.
 * 
 */
public interface CredentialQuery
	extends
		org.valvivia.base.cci2.BasicObjectQuery,
		org.valvivia.security.realm1.cci2.CredentialQuery
{

}
