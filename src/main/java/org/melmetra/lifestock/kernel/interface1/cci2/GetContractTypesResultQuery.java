/*
 * Queries GetContractTypesResult: the contractTypes list through a MultivaluedFeaturePredicate and
 * ContractTypeTQuery forAll and thereExists variants, reporterId through a string predicate, and
 * the int status through an Integer predicate; only reporterId and status sort.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface GetContractTypesResultQuery
	extends org.w3c.cci2.AnyTypePredicate
{

	org.w3c.cci2.MultivaluedFeaturePredicate contractTypes(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.ContractTypeTQuery forAllContractTypes(
	);

	org.w3c.cci2.StringTypeOrder orderByReporterId(
	);

	org.w3c.cci2.SimpleTypeOrder orderByStatus(
	);

	org.w3c.cci2.StringTypePredicate reporterId(
	);

	org.w3c.cci2.ComparableTypePredicate<Integer> status(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.ContractTypeTQuery thereExistsContractTypes(
	);

}
