package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.Date;
import java.util.List;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:GetConfigResult<p/>
 * Structure returning the configuration.<p/><ul>
 * <li><code>business</code>
 * <li><code>contractTypes</code>
 * <li><code>status</code>
 * <li><code>syncTime</code>
 * </ul>
 */
public interface GetConfigResult {

	public BusinessConfigT getBusiness(
	);

	public <T extends ContractTypeT> List<T> getContractTypes(
	);

	public int getStatus(
	);

	public Date getSyncTime(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type org:melmetra:lifestock:kernel:interface1:BusinessConfigT
		 */
		business,

		/**
		 * structure field; field type org:melmetra:lifestock:kernel:interface1:ContractTypeT
		 * list;
		 */
		contractTypes,

		/**
		 * structure field; field type xs:int
		 */
		status,

		/**
		 * structure field; field type xs:dateTime
		 */
		syncTime

	}

}
