package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:CheckLoginParams<p/>
 * Structure specifying the parameters of a login check.<p/><ul>
 * <li><code>deviceId</code>
 * <li><code>googleToken</code>
 * <li><code>loginId</code>
 * </ul>
 */
public interface CheckLoginParams {

	public String getDeviceId(
	);

	public String getGoogleToken(
	);

	public String getLoginId(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type xs:string
		 */
		deviceId,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		googleToken,

		/**
		 * structure field; field type xs:string
		 */
		loginId

	}

}
