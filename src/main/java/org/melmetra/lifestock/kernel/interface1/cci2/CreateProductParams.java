package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:CreateProductParams<p/>
 * Structure specifying the parameters to create a product.<p/><ul>
 * <li><code>contractId</code>
 * <li><code>contractTypeId</code>
 * <li><code>descriptionInternal</code>
 * <li><code>name</code>
 * <li><code>ownerId</code>
 * <li><code>serialNumber</code>
 * </ul>
 */
public interface CreateProductParams {

	public String getContractId(
	);

	public String getContractTypeId(
	);

	public String getDescriptionInternal(
	);

	public String getName(
	);

	public String getOwnerId(
	);

	public String getSerialNumber(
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
		contractId,

		/**
		 * structure field
		 */
		contractTypeId,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		descriptionInternal,

		/**
		 * structure field; field type xs:string
		 */
		name,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		ownerId,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		serialNumber

	}

}
