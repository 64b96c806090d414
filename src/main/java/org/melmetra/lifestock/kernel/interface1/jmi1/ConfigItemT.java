/*
 * Configuration item struct with one value getter per kind (date, decimal, integer, string,
 * boolean) plus label, input mask, unit, value map, length bounds and flags.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

import java.math.BigDecimal;
import java.util.Date;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

public interface ConfigItemT
	extends
		RefStruct_1_0,
		org.melmetra.lifestock.kernel.interface1.cci2.ConfigItemT {

	public String getConfigurationType();

	/**
	 * Data type and editor are the only primitive ints here; every other numeric or flag getter
	 * returns a wrapper, so a null result unboxed into a primitive throws NullPointerException.
	 */
	public int getDataType();

	public Date getDateTimeValue();

	public BigDecimal getDecimalValue();

	public int getEditor();

	public String getInputMask();

	public Integer getIntegerValue();

	public String getLabel();

	public Integer getMaxLen();

	public Integer getMinLen();

	public Integer getNeed();

	public Integer getNeedLoad();

	public Integer getNeedUnload();

	public Short getPriority();

	public String getStringValue();

	public String getUom();

	public String getValueMap();

	public Boolean isBooleanValue();

	public Boolean isLastEnteredAsDefault();

}
