package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:BeginUpdateParams<p/>
 * Structure specifying the topic of a feed update.<p/><ul>
 * <li><code>topic</code>
 * </ul>
 */
public interface BeginUpdateParams {

	public short getTopic(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type xs:short
		 */
		topic

	}

}
