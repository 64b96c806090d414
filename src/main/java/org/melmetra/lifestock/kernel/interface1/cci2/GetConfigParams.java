package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:GetConfigParams<p/>
 * Structure specifying the parameter of an configuration call.<p/><ul>
 * <li><code>locale</code>
 * </ul>
 */
public interface GetConfigParams {

	public String getLocale(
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
		locale

	}

}
