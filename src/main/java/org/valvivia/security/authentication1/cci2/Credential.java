package org.valvivia.security.authentication1.cci2;

/**
 * This is an abstraction which includes credentials such as passwords,
 * passcodes and keys.
 * 
 */
public interface Credential
	extends
		org.valvivia.base.cci2.BasicObject,
		org.valvivia.security.realm1.cci2.Credential
{

}
