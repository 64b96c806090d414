/*
 * Parameter struct with a single locale string, the same shape as GetConfigParams.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

public interface GetContractTypesParams
	extends
		RefStruct_1_0,
		org.melmetra.lifestock.kernel.interface1.cci2.GetContractTypesParams {

	public String getLocale();

}
