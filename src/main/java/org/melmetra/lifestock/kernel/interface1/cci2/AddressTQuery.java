/*
 * Declares a query over an address structure, with string predicates and orderings on address and
 * addressId and an integer predicate and ordering on addressType.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface AddressTQuery
	extends org.w3c.cci2.AnyTypePredicate
{

	org.w3c.cci2.StringTypePredicate address(
	);

	org.w3c.cci2.StringTypePredicate addressId(
	);

	org.w3c.cci2.ComparableTypePredicate<Integer> addressType(
	);

	org.w3c.cci2.StringTypeOrder orderByAddress(
	);

	org.w3c.cci2.StringTypeOrder orderByAddressId(
	);

	org.w3c.cci2.SimpleTypeOrder orderByAddressType(
	);

}
