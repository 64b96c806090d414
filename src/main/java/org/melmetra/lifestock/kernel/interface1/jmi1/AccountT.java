/*
 * Read-only accessors for an account struct, joining RefStruct_1_0 with the cci2 AccountT;
 * addresses come back as a List of AddressT structs.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

import java.util.List;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

public interface AccountT
	extends
		RefStruct_1_0,
		org.melmetra.lifestock.kernel.interface1.cci2.AccountT {

	public String getAccountId();

	public String getAccountNumber();

	public List<AddressT> getAddress();

	public String getEmployerId();

	public String getEmployerName();

	public String getFirstName();

	public String getName();

	public String getNote();

}
