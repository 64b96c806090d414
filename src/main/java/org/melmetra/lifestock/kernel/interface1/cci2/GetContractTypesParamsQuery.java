/*
 * Queries GetContractTypesParams by its required locale string, with one sort key.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface GetContractTypesParamsQuery
	extends org.w3c.cci2.AnyTypePredicate
{

	org.w3c.cci2.StringTypePredicate locale(
	);

	org.w3c.cci2.StringTypeOrder orderByLocale(
	);

}
