/*
 * Declares the query over the business configuration structure, with one predicate per field and
 * an ordering for each sortable field. The required string fields businessId and businessName get
 * plain string predicates. Each optional field gets an OptionalFeaturePredicate plus forAll and
 * thereExists variants on its value. Each list field gets a MultivaluedFeaturePredicate plus
 * forAll and thereExists variants that return the element type's own query. Orderings exist only
 * for the single-valued fields, and the four list fields have none.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface BusinessConfigTQuery
	extends org.w3c.cci2.AnyTypePredicate
{

	org.w3c.cci2.OptionalFeaturePredicate businessAddress(
	);

	org.w3c.cci2.StringTypePredicate businessId(
	);

	org.w3c.cci2.StringTypePredicate businessName(
	);

	org.w3c.cci2.OptionalFeaturePredicate clientEmployeeGroupId(
	);

	org.w3c.cci2.MultivaluedFeaturePredicate coordinates(
	);

	org.w3c.cci2.OptionalFeaturePredicate currency(
	);

	org.w3c.cci2.StringTypePredicate forAllBusinessAddress(
	);

	org.w3c.cci2.StringTypePredicate forAllClientEmployeeGroupId(
	);

	/**
	 * Nested queries like this one filter on the fields of the coordinate elements.
	 */
	org.melmetra.lifestock.kernel.interface1.cci2.LngLatTQuery forAllCoordinates(
	);

	org.w3c.cci2.StringTypePredicate forAllCurrency(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.KeywordListTQuery forAllKeywordList(
	);

	/**
	 * logo holds binary data, so its forAll and thereExists variants return the generic
	 * AnyTypePredicate instead of a string predicate.
	 */
	org.w3c.cci2.AnyTypePredicate forAllLogo(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.MediaInfoTQuery forAllMediaInfo(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.ResourceTQuery forAllResources(
	);

	org.w3c.cci2.StringTypePredicate forAllSettingsProtection(
	);

	org.w3c.cci2.StringTypePredicate forAllVatNumber(
	);

	org.w3c.cci2.MultivaluedFeaturePredicate keywordList(
	);

	org.w3c.cci2.OptionalFeaturePredicate logo(
	);

	org.w3c.cci2.MultivaluedFeaturePredicate mediaInfo(
	);

	org.w3c.cci2.StringTypeOrder orderByBusinessAddress(
	);

	org.w3c.cci2.StringTypeOrder orderByBusinessId(
	);

	org.w3c.cci2.StringTypeOrder orderByBusinessName(
	);

	org.w3c.cci2.StringTypeOrder orderByClientEmployeeGroupId(
	);

	org.w3c.cci2.StringTypeOrder orderByCurrency(
	);

	/**
	 * The binary logo gets the generic SimpleTypeOrder, while the string fields get
	 * StringTypeOrder.
	 */
	org.w3c.cci2.SimpleTypeOrder orderByLogo(
	);

	org.w3c.cci2.StringTypeOrder orderBySettingsProtection(
	);

	org.w3c.cci2.StringTypeOrder orderByVatNumber(
	);

	org.w3c.cci2.MultivaluedFeaturePredicate resources(
	);

	org.w3c.cci2.OptionalFeaturePredicate settingsProtection(
	);

	org.w3c.cci2.StringTypePredicate thereExistsBusinessAddress(
	);

	org.w3c.cci2.StringTypePredicate thereExistsClientEmployeeGroupId(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.LngLatTQuery thereExistsCoordinates(
	);

	org.w3c.cci2.StringTypePredicate thereExistsCurrency(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.KeywordListTQuery thereExistsKeywordList(
	);

	org.w3c.cci2.AnyTypePredicate thereExistsLogo(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.MediaInfoTQuery thereExistsMediaInfo(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.ResourceTQuery thereExistsResources(
	);

	org.w3c.cci2.StringTypePredicate thereExistsSettingsProtection(
	);

	org.w3c.cci2.StringTypePredicate thereExistsVatNumber(
	);

	org.w3c.cci2.OptionalFeaturePredicate vatNumber(
	);

}
