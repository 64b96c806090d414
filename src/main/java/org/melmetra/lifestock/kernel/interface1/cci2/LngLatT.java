package org.melmetra.lifestock.kernel.interface1.cci2;

import java.math.BigDecimal;

/**
 * GPS coordinates.<p/><ul>
 * <li><code>latitude</code>
 * <li><code>longitude</code>
 * </ul>
 */
public interface LngLatT {

	public BigDecimal getLatitude(
	);

	public BigDecimal getLongitude(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type xs:decimal
		 */
		latitude,

		/**
		 * structure field; field type xs:decimal
		 */
		longitude

	}

}
