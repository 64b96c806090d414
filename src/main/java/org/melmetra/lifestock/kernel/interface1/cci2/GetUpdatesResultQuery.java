/*
 * Queries GetUpdatesResult. Each of the six list fields (accounts, locations, orderGroups, orders,
 * productFilters, products) gets a MultivaluedFeaturePredicate plus forAll and thereExists methods
 * that return the query type of its element structure, so conditions on elements are written in
 * that nested query. The optional nextSequenceNumber follows the same pattern with Integer
 * predicates, isNewGeneration uses a boolean predicate and status an Integer one.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface GetUpdatesResultQuery
	extends org.w3c.cci2.AnyTypePredicate
{

	org.w3c.cci2.MultivaluedFeaturePredicate accounts(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.AccountTQuery forAllAccounts(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.LocationTQuery forAllLocations(
	);

	org.w3c.cci2.ComparableTypePredicate<Integer> forAllNextSequenceNumber(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.OrderGroupTQuery forAllOrderGroups(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.OrderTQuery forAllOrders(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.ProductFilterTQuery forAllProductFilters(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.ProductTQuery forAllProducts(
	);

	org.w3c.cci2.BooleanTypePredicate isNewGeneration(
	);

	org.w3c.cci2.MultivaluedFeaturePredicate locations(
	);

	org.w3c.cci2.OptionalFeaturePredicate nextSequenceNumber(
	);

	/**
	 * Sorting is offered only for the three single-valued fields isNewGeneration,
	 * nextSequenceNumber and status; the lists have no sort key.
	 */
	org.w3c.cci2.SimpleTypeOrder orderByIsNewGeneration(
	);

	org.w3c.cci2.SimpleTypeOrder orderByNextSequenceNumber(
	);

	org.w3c.cci2.SimpleTypeOrder orderByStatus(
	);

	org.w3c.cci2.MultivaluedFeaturePredicate orderGroups(
	);

	org.w3c.cci2.MultivaluedFeaturePredicate orders(
	);

	org.w3c.cci2.MultivaluedFeaturePredicate productFilters(
	);

	org.w3c.cci2.MultivaluedFeaturePredicate products(
	);

	org.w3c.cci2.ComparableTypePredicate<Integer> status(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.AccountTQuery thereExistsAccounts(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.LocationTQuery thereExistsLocations(
	);

	org.w3c.cci2.ComparableTypePredicate<Integer> thereExistsNextSequenceNumber(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.OrderGroupTQuery thereExistsOrderGroups(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.OrderTQuery thereExistsOrders(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.ProductFilterTQuery thereExistsProductFilters(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.ProductTQuery thereExistsProducts(
	);

}
