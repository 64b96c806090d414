package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:GetUpdatesParams1<p/>
 * Structure specifying the parameter of an update query.<p/><ul>
 * <li><code>locale</code>
 * <li><code>topic</code>
 * </ul>
 */
public interface GetUpdatesParams1 {

	public String getLocale(
	);

	public short getTopic(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type xs:string
		 */
		locale,

		/**
		 * structure field
		 */
		topic

	}

}
