/*
 * Query over authorization segments that filters them by the policies they contain, through
 * PolicyQuery conditions.
 */
package org.valvivia.security.authorization1.cci2;

import org.w3c.cci2.MultivaluedFeaturePredicate;

/**
 * Authorization segment containing policies.
 *
 */
public interface SegmentQuery
	extends
		org.valvivia.base.cci2.SegmentQuery
{

    MultivaluedFeaturePredicate policy(
    );

    PolicyQuery forAllPolicy(
    );

    PolicyQuery thereExistsPolicy(
    );

}
