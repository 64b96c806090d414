package org.valvivia.security.authentication1.cci2;

/**
 * Authentication Segment
 * 
 */
public interface Segment
	extends
		org.valvivia.base.cci2.Segment
{

}
