/*
 * Class proxy for Segment that creates a new instance or returns the Segment for an identity
 * object.
 */
package org.valvivia.security.realm1.jmi1;

/**
 * Segment class interface
 *
 */
@SuppressWarnings({
	"unused"
})
public interface SegmentClass extends
	javax.jmi.reflect.RefClass {

	public Segment createSegment(

	);

	public abstract Segment getSegment(
		java.lang.Object identity
	);

}
