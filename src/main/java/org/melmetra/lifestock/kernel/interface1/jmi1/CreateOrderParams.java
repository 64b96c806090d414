/*
 * Order creation parameter struct with eight string inputs: contract and contract type ids,
 * customer reference, name, note, partner, related product and reporter ids.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

public interface CreateOrderParams
	extends
		RefStruct_1_0,
		org.melmetra.lifestock.kernel.interface1.cci2.CreateOrderParams {

	public String getContractId();

	public String getContractTypeId();

	public String getCustomerReference();

	public String getName();

	public String getNote();

	public String getPartnerId();

	public String getRelatedProductId();

	public String getReporterId();

}
