/*
 * Queries product-creation results: the product field is constrained through ProductTQuery via
 * forAllProduct or thereExistsProduct, and the int status through an Integer predicate.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface CreateProductResultQuery
	extends org.w3c.cci2.AnyTypePredicate
{

	org.melmetra.lifestock.kernel.interface1.cci2.ProductTQuery forAllProduct(
	);

	org.w3c.cci2.SimpleTypeOrder orderByStatus(
	);

	org.w3c.cci2.OptionalFeaturePredicate product(
	);

	org.w3c.cci2.ComparableTypePredicate<Integer> status(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.ProductTQuery thereExistsProduct(
	);

}
