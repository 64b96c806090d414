package org.melmetra.lifestock.kernel.interface1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

public interface BusinessConfigT
	extends
		RefStruct_1_0,
		org.melmetra.lifestock.kernel.interface1.cci2.BusinessConfigT {

	public String getBusinessAddress();

	public String getBusinessId();

	public String getBusinessName();

	public String getClientEmployeeGroupId();

	public String getCurrency();

	public byte[] getLogo();

	public String getSettingsProtection();

	public String getVatNumber();

}
