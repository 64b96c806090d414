/*
 * Queries EndUpdateParams; the knownIds list gets a MultivaluedFeaturePredicate with forAll and
 * thereExists string predicates, and only feedId can be sorted.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface EndUpdateParamsQuery
	extends org.w3c.cci2.AnyTypePredicate
{

	org.w3c.cci2.StringTypePredicate feedId(
	);

	org.w3c.cci2.StringTypePredicate forAllKnownIds(
	);

	org.w3c.cci2.MultivaluedFeaturePredicate knownIds(
	);

	org.w3c.cci2.StringTypeOrder orderByFeedId(
	);

	org.w3c.cci2.StringTypePredicate thereExistsKnownIds(
	);

}
