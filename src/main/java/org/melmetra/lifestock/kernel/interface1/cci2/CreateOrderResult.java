package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:CreateOrderResult<p/>
 * Structure result from order construction.<p/><ul>
 * <li><code>order</code>
 * <li><code>status</code>
 * </ul>
 */
public interface CreateOrderResult {

	public OrderT getOrder(
	);

	public int getStatus(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type org:melmetra:lifestock:kernel:interface1:OrderT
		 */
		order,

		/**
		 * structure field; field type xs:int
		 */
		status

	}

}
