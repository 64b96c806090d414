package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * This structure specifies a location.<p/><ul>
 * <li><code>ean</code>
 * <li><code>locationType</code>
 * <li><code>name</code>
 * <li><code>ofBusinessId</code>
 * </ul>
 */
public interface LocationT {

	public String getEan(
	);

	public Integer getLocationType(
	);

	public String getName(
	);

	public String getOfBusinessId(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type xs:string
		 */
		ean,

		/**
		 * structure field
		 * optional;
		 */
		locationType,

		/**
		 * structure field; field type xs:string
		 */
		name,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		ofBusinessId

	}

}
