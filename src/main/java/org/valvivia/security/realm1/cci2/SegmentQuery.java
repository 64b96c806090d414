package org.valvivia.security.realm1.cci2;

/**
 * Segment query
 *
 */
public interface SegmentQuery extends
	org.valvivia.base.cci2.SegmentQuery {

}
