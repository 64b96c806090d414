/*
 * Queries GetConfigResult: business returns a BusinessConfigTQuery directly, contractTypes a
 * MultivaluedFeaturePredicate with ContractTypeTQuery forAll and thereExists variants, and status
 * and syncTime comparable predicates.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.Date;

public interface GetConfigResultQuery
	extends org.w3c.cci2.AnyTypePredicate
{

	org.melmetra.lifestock.kernel.interface1.cci2.BusinessConfigTQuery business(
	);

	org.w3c.cci2.MultivaluedFeaturePredicate contractTypes(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.ContractTypeTQuery forAllContractTypes(
	);

	/**
	 * Only status and syncTime can be sorted.
	 */
	org.w3c.cci2.SimpleTypeOrder orderByStatus(
	);

	org.w3c.cci2.SimpleTypeOrder orderBySyncTime(
	);

	org.w3c.cci2.ComparableTypePredicate<Integer> status(
	);

	org.w3c.cci2.ComparableTypePredicate<Date> syncTime(
	);

	org.melmetra.lifestock.kernel.interface1.cci2.ContractTypeTQuery thereExistsContractTypes(
	);

}
