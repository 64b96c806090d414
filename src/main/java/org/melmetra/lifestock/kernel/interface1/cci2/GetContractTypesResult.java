package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.List;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:GetContractTypesResult<p/>
 * Structure returning the contract types.<p/><ul>
 * <li><code>contractTypes</code>
 * <li><code>reporterId</code>
 * <li><code>status</code>
 * </ul>
 */
public interface GetContractTypesResult {

	public <T extends ContractTypeT> List<T> getContractTypes(
	);

	public String getReporterId(
	);

	public int getStatus(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type org:melmetra:lifestock:kernel:interface1:ContractTypeT
		 * list;
		 */
		contractTypes,

		/**
		 * structure field; field type xs:string
		 */
		reporterId,

		/**
		 * structure field; field type xs:int
		 */
		status

	}

}
