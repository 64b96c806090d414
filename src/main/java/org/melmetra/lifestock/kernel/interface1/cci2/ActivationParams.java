package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:ActivationParams<p/>
 * Structure specifying the parameters of an activation.<p/><ul>
 * <li><code>activationKey</code>
 * <li><code>userIdToken</code>
 * </ul>
 */
public interface ActivationParams {

	public String getActivationKey(
	);

	public String getUserIdToken(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type xs:string
		 */
		activationKey,

		/**
		 * structure field; field type xs:string
		 */
		userIdToken

	}

}
