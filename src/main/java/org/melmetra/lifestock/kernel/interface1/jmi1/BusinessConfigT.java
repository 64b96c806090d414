/*
 * Business configuration struct: scalar strings for identity, address, currency, VAT number and
 * settings protection, plus Lists of LngLatT, KeywordListT and ResourceT structs.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

import java.util.List;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

public interface BusinessConfigT
	extends
		RefStruct_1_0,
		org.melmetra.lifestock.kernel.interface1.cci2.BusinessConfigT {

	public String getBusinessAddress();

	public String getBusinessId();

	public String getBusinessName();

	public String getClientEmployeeGroupId();

	public List<LngLatT> getCoordinates();

	public String getCurrency();

	public List<KeywordListT> getKeywordList();

	/**
	 * The logo is returned as a raw byte array, not as a string.
	 */
	public byte[] getLogo();

	public List<ResourceT> getResources();

	public String getSettingsProtection();

	public String getVatNumber();

}
