package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.Date;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:GetUpdatesParams<p/>
 * Structure specifying the parameter of an update query.<p/><ul>
 * <li><code>feedId</code>
 * <li><code>lastGeneration</code>
 * <li><code>lastSyncTime</code>
 * <li><code>locale</code>
 * <li><code>sequenceNumber</code>
 * </ul>
 */
public interface GetUpdatesParams {

	public String getFeedId(
	);

	public int getLastGeneration(
	);

	public Date getLastSyncTime(
	);

	public String getLocale(
	);

	public int getSequenceNumber(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field
		 */
		feedId,

		/**
		 * structure field; field type xs:int
		 */
		lastGeneration,

		/**
		 * structure field; field type xs:dateTime
		 */
		lastSyncTime,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		locale,

		/**
		 * structure field; field type xs:int
		 */
		sequenceNumber

	}

}
