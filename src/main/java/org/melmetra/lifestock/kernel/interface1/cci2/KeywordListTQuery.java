/*
 * Queries KeywordListT: the keywords list through a MultivaluedFeaturePredicate with forAll and
 * thereExists string predicates, name through a string predicate; only name sorts.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface KeywordListTQuery
	extends org.w3c.cci2.AnyTypePredicate
{

	org.w3c.cci2.StringTypePredicate forAllKeywords(
	);

	org.w3c.cci2.MultivaluedFeaturePredicate keywords(
	);

	org.w3c.cci2.StringTypePredicate name(
	);

	org.w3c.cci2.StringTypeOrder orderByName(
	);

	org.w3c.cci2.StringTypePredicate thereExistsKeywords(
	);

}
