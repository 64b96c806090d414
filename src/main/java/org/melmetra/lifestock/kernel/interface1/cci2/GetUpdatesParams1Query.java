/*
 * Queries GetUpdatesParams1: locale through a string predicate, the short topic through a Short
 * comparable predicate; both are sortable.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface GetUpdatesParams1Query
	extends org.w3c.cci2.AnyTypePredicate
{

	org.w3c.cci2.StringTypePredicate locale(
	);

	org.w3c.cci2.StringTypeOrder orderByLocale(
	);

	org.w3c.cci2.SimpleTypeOrder orderByTopic(
	);

	org.w3c.cci2.ComparableTypePredicate<Short> topic(
	);

}
