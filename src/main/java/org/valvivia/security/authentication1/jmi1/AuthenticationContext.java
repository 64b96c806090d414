package org.valvivia.security.authentication1.jmi1;

import org.valvivia.base.jmi1.BasicObject;

/**
 * Authentication Context
 * 
 */
public interface AuthenticationContext
	extends
		org.valvivia.security.authentication1.cci2.AuthenticationContext,
		BasicObject,
		org.valvivia.security.realm1.jmi1.AuthenticationContext
{

}
