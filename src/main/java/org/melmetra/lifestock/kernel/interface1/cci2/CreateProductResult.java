package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:CreateProductResult<p/>
 * Structure result from product construction.<p/><ul>
 * <li><code>product</code>
 * <li><code>status</code>
 * </ul>
 */
public interface CreateProductResult {

	public ProductT getProduct(
	);

	public int getStatus(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type org:melmetra:lifestock:kernel:interface1:ProductT
		 */
		product,

		/**
		 * structure field; field type xs:int
		 */
		status

	}

}
