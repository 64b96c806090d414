/*
 * Query builder for AccountT: each method returns a predicate or an order object for one of its
 * fields.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface AccountTQuery
	extends org.w3c.cci2.AnyTypePredicate
{

	org.w3c.cci2.StringTypePredicate accountId(
	);

	/**
	 * accountId and name return a string predicate directly; the optional fields accountNumber,
	 * employerId, employerName, firstName and note return an OptionalFeaturePredicate, and the
	 * list fields address and groupIds return a MultivaluedFeaturePredicate.
	 */
	org.w3c.cci2.OptionalFeaturePredicate accountNumber(
	);

	org.w3c.cci2.MultivaluedFeaturePredicate address(
	);

	org.w3c.cci2.OptionalFeaturePredicate employerId(
	);

	org.w3c.cci2.OptionalFeaturePredicate employerName(
	);

	org.w3c.cci2.OptionalFeaturePredicate firstName(
	);

	/**
	 * Values of the optional and list fields are reached through the forAll and thereExists
	 * methods, which return a string predicate, or an AddressTQuery for address.
	 */
	org.w3c.cci2.StringTypePredicate forAllAccountNumber(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.AddressTQuery forAllAddress(
	);

	org.w3c.cci2.StringTypePredicate forAllEmployerId(
	);

	org.w3c.cci2.StringTypePredicate forAllEmployerName(
	);

	org.w3c.cci2.StringTypePredicate forAllFirstName(
	);

	org.w3c.cci2.StringTypePredicate forAllGroupIds(
	);

	org.w3c.cci2.StringTypePredicate forAllNote(
	);

	org.w3c.cci2.MultivaluedFeaturePredicate groupIds(
	);

	org.w3c.cci2.StringTypePredicate name(
	);

	org.w3c.cci2.OptionalFeaturePredicate note(
	);

	/**
	 * Order methods exist only for the seven single-valued string fields; address and groupIds
	 * have none.
	 */
	org.w3c.cci2.StringTypeOrder orderByAccountId(
	);

	org.w3c.cci2.StringTypeOrder orderByAccountNumber(
	);

	org.w3c.cci2.StringTypeOrder orderByEmployerId(
	);

	org.w3c.cci2.StringTypeOrder orderByEmployerName(
	);

	org.w3c.cci2.StringTypeOrder orderByFirstName(
	);

	org.w3c.cci2.StringTypeOrder orderByName(
	);

	org.w3c.cci2.StringTypeOrder orderByNote(
	);

	org.w3c.cci2.StringTypePredicate thereExistsAccountNumber(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.AddressTQuery thereExistsAddress(
	);

	org.w3c.cci2.StringTypePredicate thereExistsEmployerId(
	);

	org.w3c.cci2.StringTypePredicate thereExistsEmployerName(
	);

	org.w3c.cci2.StringTypePredicate thereExistsFirstName(
	);

	org.w3c.cci2.StringTypePredicate thereExistsGroupIds(
	);

	org.w3c.cci2.StringTypePredicate thereExistsNote(
	);

}
