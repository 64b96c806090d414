package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.List;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:GetUpdatesResult<p/>
 * Structure result of an update query.<p/><ul>
 * <li><code>accounts</code>
 * <li><code>isNewGeneration</code>
 * <li><code>locations</code>
 * <li><code>nextSequenceNumber</code>
 * <li><code>orderGroups</code>
 * <li><code>orders</code>
 * <li><code>productFilters</code>
 * <li><code>products</code>
 * <li><code>status</code>
 * </ul>
 */
public interface GetUpdatesResult {

	public <T extends AccountT> List<T> getAccounts(
	);

	public <T extends LocationT> List<T> getLocations(
	);

	public Integer getNextSequenceNumber(
	);

	public <T extends OrderGroupT> List<T> getOrderGroups(
	);

	public <T extends OrderT> List<T> getOrders(
	);

	public <T extends ProductFilterT> List<T> getProductFilters(
	);

	public <T extends ProductT> List<T> getProducts(
	);

	public int getStatus(
	);

	public boolean isNewGeneration(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type org:melmetra:lifestock:kernel:interface1:AccountT
		 * list;
		 */
		accounts,

		/**
		 * structure field; field type xs:boolean
		 */
		isNewGeneration,

		/**
		 * structure field; field type org:melmetra:lifestock:kernel:interface1:LocationT
		 * list;
		 */
		locations,

		/**
		 * structure field; field type xs:int
		 * optional;
		 */
		nextSequenceNumber,

		/**
		 * structure field; field type org:melmetra:lifestock:kernel:interface1:OrderGroupT
		 * list;
		 */
		orderGroups,

		/**
		 * structure field; field type org:melmetra:lifestock:kernel:interface1:OrderT
		 * list;
		 */
		orders,

		/**
		 * structure field; field type org:melmetra:lifestock:kernel:interface1:ProductFilterT
		 * list;
		 */
		productFilters,

		/**
		 * structure field; field type org:melmetra:lifestock:kernel:interface1:ProductT
		 * list;
		 */
		products,

		/**
		 * structure field; field type xs:int
		 */
		status

	}

}
