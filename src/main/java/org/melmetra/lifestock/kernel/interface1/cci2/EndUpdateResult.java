package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.Date;
import java.util.List;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:EndUpdateResult<p/>
 * Structure result from feedback about a feed update.<p/><ul>
 * <li><code>newGeneration</code>
 * <li><code>newSyncTime</code>
 * <li><code>obsoleteIds</code>
 * <li><code>status</code>
 * </ul>
 */
public interface EndUpdateResult {

	public Integer getNewGeneration(
	);

	public Date getNewSyncTime(
	);

	public List<String> getObsoleteIds(
	);

	public int getStatus(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type xs:int
		 * optional;
		 */
		newGeneration,

		/**
		 * structure field; field type xs:dateTime
		 * optional;
		 */
		newSyncTime,

		/**
		 * structure field; field type xs:string
		 * list;
		 */
		obsoleteIds,

		/**
		 * structure field; field type xs:int
		 */
		status

	}

}
