/*
 * Queries LngLatT by its decimal latitude and longitude, each with a BigDecimal comparable
 * predicate and a sort key.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import java.math.BigDecimal;

public interface LngLatTQuery
	extends org.w3c.cci2.AnyTypePredicate
{

	org.w3c.cci2.ComparableTypePredicate<BigDecimal> latitude(
	);

	org.w3c.cci2.ComparableTypePredicate<BigDecimal> longitude(
	);

	org.w3c.cci2.SimpleTypeOrder orderByLatitude(
	);

	org.w3c.cci2.SimpleTypeOrder orderByLongitude(
	);

}
