/*
 * Builds query conditions on order-creation parameters: each method returns a predicate or an
 * ordering object for one field, and a caller combines field conditions and sort keys on one query
 * instance. Fields reached through an OptionalFeaturePredicate also get forAll and thereExists
 * string predicates, while contractTypeId, name and partnerId expose one string predicate each.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface CreateOrderParamsQuery
	extends org.w3c.cci2.AnyTypePredicate
{

	/**
	 * contractId is reached through an OptionalFeaturePredicate, and conditions on its string
	 * value go through forAllContractId or thereExistsContractId; customerReference, note,
	 * relatedProductId and reporterId follow the same pattern.
	 */
	org.w3c.cci2.OptionalFeaturePredicate contractId(
	);

	org.w3c.cci2.StringTypePredicate contractTypeId(
	);

	org.w3c.cci2.OptionalFeaturePredicate customerReference(
	);

	org.w3c.cci2.StringTypePredicate forAllContractId(
	);

	org.w3c.cci2.StringTypePredicate forAllCustomerReference(
	);

	org.w3c.cci2.StringTypePredicate forAllNote(
	);

	org.w3c.cci2.StringTypePredicate forAllRelatedProductId(
	);

	org.w3c.cci2.StringTypePredicate forAllReporterId(
	);

	org.w3c.cci2.StringTypePredicate name(
	);

	org.w3c.cci2.OptionalFeaturePredicate note(
	);

	/**
	 * Each of the eight fields has a StringTypeOrder sort key, optional or not.
	 */
	org.w3c.cci2.StringTypeOrder orderByContractId(
	);

	org.w3c.cci2.StringTypeOrder orderByContractTypeId(
	);

	org.w3c.cci2.StringTypeOrder orderByCustomerReference(
	);

	org.w3c.cci2.StringTypeOrder orderByName(
	);

	org.w3c.cci2.StringTypeOrder orderByNote(
	);

	org.w3c.cci2.StringTypeOrder orderByPartnerId(
	);

	org.w3c.cci2.StringTypeOrder orderByRelatedProductId(
	);

	org.w3c.cci2.StringTypeOrder orderByReporterId(
	);

	org.w3c.cci2.StringTypePredicate partnerId(
	);

	org.w3c.cci2.OptionalFeaturePredicate relatedProductId(
	);

	org.w3c.cci2.OptionalFeaturePredicate reporterId(
	);

	org.w3c.cci2.StringTypePredicate thereExistsContractId(
	);

	org.w3c.cci2.StringTypePredicate thereExistsCustomerReference(
	);

	org.w3c.cci2.StringTypePredicate thereExistsNote(
	);

	org.w3c.cci2.StringTypePredicate thereExistsRelatedProductId(
	);

	org.w3c.cci2.StringTypePredicate thereExistsReporterId(
	);

}
