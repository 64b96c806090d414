package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:GetContractTypesParams<p/>
 * Structure specifying the parameter of a contract types call.<p/><ul>
 * <li><code>locale</code>
 * </ul>
 */
public interface GetContractTypesParams {

	public String getLocale(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type xs:string
		 */
		locale

	}

}
