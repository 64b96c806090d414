/*
 * Builds query conditions on CreateProductParams, mirroring its Member list: fields marked
 * optional there (contractId, descriptionInternal, ownerId, serialNumber) get an
 * OptionalFeaturePredicate plus forAll and thereExists string predicates, while contractTypeId and
 * name get a single StringTypePredicate.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface CreateProductParamsQuery
	extends org.w3c.cci2.AnyTypePredicate
{

	org.w3c.cci2.OptionalFeaturePredicate contractId(
	);

	org.w3c.cci2.StringTypePredicate contractTypeId(
	);

	org.w3c.cci2.OptionalFeaturePredicate descriptionInternal(
	);

	org.w3c.cci2.StringTypePredicate forAllContractId(
	);

	org.w3c.cci2.StringTypePredicate forAllDescriptionInternal(
	);

	org.w3c.cci2.StringTypePredicate forAllOwnerId(
	);

	org.w3c.cci2.StringTypePredicate forAllSerialNumber(
	);

	org.w3c.cci2.StringTypePredicate name(
	);

	/**
	 * All six fields, optional ones included, have a StringTypeOrder sort key, so the optional
	 * marking does not limit ordering.
	 */
	org.w3c.cci2.StringTypeOrder orderByContractId(
	);

	org.w3c.cci2.StringTypeOrder orderByContractTypeId(
	);

	org.w3c.cci2.StringTypeOrder orderByDescriptionInternal(
	);

	org.w3c.cci2.StringTypeOrder orderByName(
	);

	org.w3c.cci2.StringTypeOrder orderByOwnerId(
	);

	org.w3c.cci2.StringTypeOrder orderBySerialNumber(
	);

	org.w3c.cci2.OptionalFeaturePredicate ownerId(
	);

	org.w3c.cci2.OptionalFeaturePredicate serialNumber(
	);

	org.w3c.cci2.StringTypePredicate thereExistsContractId(
	);

	org.w3c.cci2.StringTypePredicate thereExistsDescriptionInternal(
	);

	org.w3c.cci2.StringTypePredicate thereExistsOwnerId(
	);

	org.w3c.cci2.StringTypePredicate thereExistsSerialNumber(
	);

}
