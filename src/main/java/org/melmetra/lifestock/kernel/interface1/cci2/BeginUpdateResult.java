package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:BeginUpdateResult<p/>
 * Structure result of the start of a feed update.<p/><ul>
 * <li><code>feedId</code>
 * <li><code>status</code>
 * </ul>
 */
public interface BeginUpdateResult {

	public String getFeedId(
	);

	public int getStatus(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		feedId,

		/**
		 * structure field; field type xs:int
		 */
		status

	}

}
