package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:AddressT<p/>
 * Structure describing an address (e-mail, phone or postal) of an account.<p/><ul>
 * <li><code>address</code>
 * <li><code>addressId</code>
 * <li><code>addressType</code>
 * </ul>
 */
public interface AddressT {

	public String getAddress(
	);

	public String getAddressId(
	);

	public int getAddressType(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type xs:string
		 */
		address,

		/**
		 * structure field; field type xs:string
		 */
		addressId,

		/**
		 * structure field; field type xs:int
		 */
		addressType

	}

}
