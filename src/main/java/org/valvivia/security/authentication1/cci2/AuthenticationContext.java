package org.valvivia.security.authentication1.cci2;

/**
 * Authentication Context
 * 
 */
public interface AuthenticationContext
	extends
		org.valvivia.base.cci2.BasicObject,
		org.valvivia.security.realm1.cci2.AuthenticationContext
{

}
