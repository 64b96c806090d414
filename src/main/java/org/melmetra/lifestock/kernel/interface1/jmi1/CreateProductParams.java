/*
 * Product creation parameter struct with six string inputs: contract and contract type ids,
 * internal description, name, owner id and serial number.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

public interface CreateProductParams
	extends
		RefStruct_1_0,
		org.melmetra.lifestock.kernel.interface1.cci2.CreateProductParams {

	public String getContractId();

	public String getContractTypeId();

	public String getDescriptionInternal();

	public String getName();

	public String getOwnerId();

	public String getSerialNumber();

}
