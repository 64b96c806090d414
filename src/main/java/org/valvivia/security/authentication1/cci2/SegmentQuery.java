package org.valvivia.security.authentication1.cci2;

/**
 * Authentication Segment
 * 
 */
public interface SegmentQuery
	extends
		org.valvivia.base.cci2.SegmentQuery
{

}
