/*
 * Queries GetConfigParams; the optional locale gets an OptionalFeaturePredicate, forAll and
 * thereExists string predicates, and a sort key.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface GetConfigParamsQuery
	extends org.w3c.cci2.AnyTypePredicate
{

	org.w3c.cci2.StringTypePredicate forAllLocale(
	);

	org.w3c.cci2.OptionalFeaturePredicate locale(
	);

	org.w3c.cci2.StringTypeOrder orderByLocale(
	);

	org.w3c.cci2.StringTypePredicate thereExistsLocale(
	);

}
