package org.valvivia.security.authentication1.cci2;

/**
 * Authentication Context
 * 
 */
public interface AuthenticationContextQuery
	extends
		org.valvivia.base.cci2.BasicObjectQuery,
		org.valvivia.security.realm1.cci2.AuthenticationContextQuery
{

}
