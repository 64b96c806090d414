package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.List;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:EndUpdateParams<p/>
 * Structure specifying feedback about a feed update.<p/><ul>
 * <li><code>feedId</code>
 * <li><code>knownIds</code>
 * </ul>
 */
public interface EndUpdateParams {

	public String getFeedId(
	);

	public List<String> getKnownIds(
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
		 * structure field; field type xs:string
		 * list;
		 */
		knownIds

	}

}
