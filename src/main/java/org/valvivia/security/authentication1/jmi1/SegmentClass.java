package org.valvivia.security.authentication1.jmi1;

import javax.jmi.reflect.RefClass;

/**
 * Authentication Segment
 * 
 */
public interface SegmentClass
	extends
		RefClass
{

	/**
	 * Creates an instance of class 'Segment'.
	 * 
	 * @return a new instance of class 'Segment'.
	 */
	Segment createSegment();

	/**
	 * Gets an instance of class 'Segment' for the specified object id.
	 * 
	 * @return a instance for class 'Segment' with the specified id.
	 */
	Segment getSegment(Object id);

}
