package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.List;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:AccountT<p/>
 * Structure describing an account (a contact) of the business.<p/><ul>
 * <li><code>accountId</code>
 * <li><code>accountNumber</code>
 * <li><code>address</code>
 * <li><code>employerId</code>
 * <li><code>employerName</code>
 * <li><code>firstName</code>
 * <li><code>groupIds</code>
 * <li><code>name</code>
 * <li><code>note</code>
 * </ul>
 */
public interface AccountT {

	public String getAccountId(
	);

	public String getAccountNumber(
	);

	public <T extends AddressT> List<T> getAddress(
	);

	public String getEmployerId(
	);

	public String getEmployerName(
	);

	public String getFirstName(
	);

	public List<String> getGroupIds(
	);

	public String getName(
	);

	public String getNote(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type xs:string
		 */
		accountId,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		accountNumber,

		/**
		 * structure field; field type org:melmetra:lifestock:kernel:interface1:AddressT
		 * list;
		 */
		address,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		employerId,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		employerName,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		firstName,

		/**
		 * structure field; field type xs:string
		 * list;
		 */
		groupIds,

		/**
		 * structure field; field type xs:string
		 */
		name,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		note

	}

}
