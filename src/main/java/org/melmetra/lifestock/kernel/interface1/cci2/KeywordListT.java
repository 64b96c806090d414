package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.List;

/**
 * This structure specifies a keyword list.<p/><ul>
 * <li><code>keywords</code>
 * <li><code>name</code>
 * </ul>
 */
public interface KeywordListT {

	public List<String> getKeywords(
	);

	public String getName(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type xs:string
		 * list;
		 */
		keywords,

		/**
		 * structure field; field type xs:string
		 */
		name

	}

}
