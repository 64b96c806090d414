/*
 * Address struct with address text, address id and a primitive int address type, over
 * RefStruct_1_0.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

public interface AddressT
	extends
		RefStruct_1_0,
		org.melmetra.lifestock.kernel.interface1.cci2.AddressT {

	public String getAddress();

	public String getAddressId();

	public int getAddressType();

}
