package org.valvivia.security.authorization1.jmi1;

import javax.jmi.reflect.RefClass;

/**
 * Authorization segment containing policies.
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
	Segment createSegment(
	);


	/**
	 * Gets an instance of class 'Segment'
	 * for the specified object id.
	 *
	 * @param id
	 * @return a instance for class 'Segment'
	 *         with the specified id.
	 */
	Segment getSegment(
		Object id
	);

}
