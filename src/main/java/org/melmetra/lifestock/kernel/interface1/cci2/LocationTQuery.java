/*
 * Queries LocationT: the required ean and name get string predicates, while the optional
 * locationType and ofBusinessId each pair an OptionalFeaturePredicate with forAll and thereExists
 * value predicates, Integer for locationType and String for ofBusinessId.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface LocationTQuery
	extends org.w3c.cci2.AnyTypePredicate
{

	org.w3c.cci2.StringTypePredicate ean(
	);

	org.w3c.cci2.ComparableTypePredicate<Integer> forAllLocationType(
	);

	org.w3c.cci2.StringTypePredicate forAllOfBusinessId(
	);

	org.w3c.cci2.OptionalFeaturePredicate locationType(
	);

	org.w3c.cci2.StringTypePredicate name(
	);

	org.w3c.cci2.OptionalFeaturePredicate ofBusinessId(
	);

	/**
	 * All four fields are sortable.
	 */
	org.w3c.cci2.StringTypeOrder orderByEan(
	);

	org.w3c.cci2.SimpleTypeOrder orderByLocationType(
	);

	org.w3c.cci2.StringTypeOrder orderByName(
	);

	org.w3c.cci2.StringTypeOrder orderByOfBusinessId(
	);

	org.w3c.cci2.ComparableTypePredicate<Integer> thereExistsLocationType(
	);

	org.w3c.cci2.StringTypePredicate thereExistsOfBusinessId(
	);

}
