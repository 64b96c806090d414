/*
 * Queries GetUpdatesParams: feedId, lastGeneration, lastSyncTime and sequenceNumber get direct
 * typed predicates, with the int fields boxed as Integer, while the optional locale goes through
 * an OptionalFeaturePredicate plus forAll and thereExists.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.Date;

public interface GetUpdatesParamsQuery
	extends org.w3c.cci2.AnyTypePredicate
{

	org.w3c.cci2.StringTypePredicate feedId(
	);

	org.w3c.cci2.StringTypePredicate forAllLocale(
	);

	org.w3c.cci2.ComparableTypePredicate<Integer> lastGeneration(
	);

	org.w3c.cci2.ComparableTypePredicate<Date> lastSyncTime(
	);

	org.w3c.cci2.OptionalFeaturePredicate locale(
	);

	/**
	 * All five fields have a sort key.
	 */
	org.w3c.cci2.StringTypeOrder orderByFeedId(
	);

	org.w3c.cci2.SimpleTypeOrder orderByLastGeneration(
	);

	org.w3c.cci2.SimpleTypeOrder orderByLastSyncTime(
	);

	org.w3c.cci2.StringTypeOrder orderByLocale(
	);

	org.w3c.cci2.SimpleTypeOrder orderBySequenceNumber(
	);

	org.w3c.cci2.ComparableTypePredicate<Integer> sequenceNumber(
	);

	org.w3c.cci2.StringTypePredicate thereExistsLocale(
	);

}
