// Stand-in for the org.valvivia base library (not served by any registry): the query of Segment.
package org.valvivia.base.cci2;

/**
 * Query predicates and orders for segments.
 */
public interface SegmentQuery
    extends org.w3c.cci2.AnyTypePredicate
{

}
