package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:CheckLoginResult<p/>
 * Structure result of a login check.<p/><ul>
 * <li><code>loginId</code>
 * <li><code>loginStatus</code>
 * </ul>
 */
public interface CheckLoginResult {

	public String getLoginId(
	);

	public int getLoginStatus(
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
		loginId,

		/**
		 * structure field; field type xs:int
		 */
		loginStatus

	}

}
