/*
 * Queries EndUpdateResult: the optional newGeneration and newSyncTime and the obsoleteIds list
 * each pair a feature predicate with forAll and thereExists value predicates, typed Integer, Date
 * and String.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.Date;

public interface EndUpdateResultQuery
	extends org.w3c.cci2.AnyTypePredicate
{

	org.w3c.cci2.ComparableTypePredicate<Integer> forAllNewGeneration(
	);

	org.w3c.cci2.ComparableTypePredicate<Date> forAllNewSyncTime(
	);

	org.w3c.cci2.StringTypePredicate forAllObsoleteIds(
	);

	org.w3c.cci2.OptionalFeaturePredicate newGeneration(
	);

	org.w3c.cci2.OptionalFeaturePredicate newSyncTime(
	);

	org.w3c.cci2.MultivaluedFeaturePredicate obsoleteIds(
	);

	/**
	 * Sort keys exist for newGeneration, newSyncTime and status, but not for the obsoleteIds list.
	 */
	org.w3c.cci2.SimpleTypeOrder orderByNewGeneration(
	);

	org.w3c.cci2.SimpleTypeOrder orderByNewSyncTime(
	);

	org.w3c.cci2.SimpleTypeOrder orderByStatus(
	);

	org.w3c.cci2.ComparableTypePredicate<Integer> status(
	);

	org.w3c.cci2.ComparableTypePredicate<Integer> thereExistsNewGeneration(
	);

	org.w3c.cci2.ComparableTypePredicate<Date> thereExistsNewSyncTime(
	);

	org.w3c.cci2.StringTypePredicate thereExistsObsoleteIds(
	);

}
