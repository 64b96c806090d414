package org.melmetra.lifestock.kernel.interface1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

public interface AccountT
	extends
		RefStruct_1_0,
		org.melmetra.lifestock.kernel.interface1.cci2.AccountT {

	public String getAccountId();

	public String getAccountNumber();

	public String getEmployerId();

	public String getEmployerName();

	public String getFirstName();

	public String getName();

	public String getNote();

}
