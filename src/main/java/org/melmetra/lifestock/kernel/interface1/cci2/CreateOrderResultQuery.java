/*
 * Queries order-creation results: the order field is constrained through OrderTQuery via
 * forAllOrder or thereExistsOrder, and the int status through an Integer predicate.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface CreateOrderResultQuery
	extends org.w3c.cci2.AnyTypePredicate
{

	org.melmetra.lifestock.kernel.interface1.cci2.OrderTQuery forAllOrder(
	);

	org.w3c.cci2.OptionalFeaturePredicate order(
	);

	org.w3c.cci2.SimpleTypeOrder orderByStatus(
	);

	org.w3c.cci2.ComparableTypePredicate<Integer> status(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.OrderTQuery thereExistsOrder(
	);

}
