package org.valvivia.security.authorization1.cci2;

/**
 * Authorization segment containing policies.
 *
 */
public interface Segment
	extends
		org.valvivia.base.cci2.Segment
{

    <T extends org.valvivia.security.authorization1.cci2.Policy> SegmentContainsPolicy.Policy<T> getPolicy();

}
