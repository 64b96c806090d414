package org.melmetra.lifestock.kernel.interface1.cci2;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Structure org:melmetra:lifestock:kernel:interface1:ConfigItemT<p/>
 * Structure describing a configuration item.<p/><ul>
 * <li><code>booleanValue</code>
 * <li><code>configurationType</code>
 * <li><code>dataType</code>
 * <li><code>dateTimeValue</code>
 * <li><code>decimalValue</code>
 * <li><code>editor</code>
 * <li><code>inputMask</code>
 * <li><code>integerValue</code>
 * <li><code>label</code>
 * <li><code>lastEnteredAsDefault</code>
 * <li><code>maxLen</code>
 * <li><code>minLen</code>
 * <li><code>need</code>
 * <li><code>needLoad</code>
 * <li><code>needUnload</code>
 * <li><code>priority</code>
 * <li><code>stringValue</code>
 * <li><code>uom</code>
 * <li><code>valueMap</code>
 * </ul>
 */
public interface ConfigItemT {

	public Boolean isBooleanValue(
	);

	public String getConfigurationType(
	);

	public int getDataType(
	);

	public Date getDateTimeValue(
	);

	public BigDecimal getDecimalValue(
	);

	public int getEditor(
	);

	public String getInputMask(
	);

	public Integer getIntegerValue(
	);

	public String getLabel(
	);

	public Boolean isLastEnteredAsDefault(
	);

	public Integer getMaxLen(
	);

	public Integer getMinLen(
	);

	public Integer getNeed(
	);

	public Integer getNeedLoad(
	);

	public Integer getNeedUnload(
	);

	public Short getPriority(
	);

	public String getStringValue(
	);

	public String getUom(
	);

	public String getValueMap(
	);


	/**
	 * The Structure Fields
	 *
	 */
	public static enum Member {

		/**
		 * structure field; field type xs:boolean
		 * optional;
		 */
		booleanValue,

		/**
		 * structure field; field type xs:string
		 */
		configurationType,

		/**
		 * structure field; field type xs:int
		 */
		dataType,

		/**
		 * structure field; field type xs:dateTime
		 * optional;
		 */
		dateTimeValue,

		/**
		 * structure field; field type xs:decimal
		 * optional;
		 */
		decimalValue,

		/**
		 * structure field; field type xs:int
		 */
		editor,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		inputMask,

		/**
		 * structure field; field type xs:int
		 * optional;
		 */
		integerValue,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		label,

		/**
		 * structure field; field type xs:boolean
		 * optional;
		 */
		lastEnteredAsDefault,

		/**
		 * structure field; field type xs:int
		 * optional;
		 */
		maxLen,

		/**
		 * structure field; field type xs:int
		 * optional;
		 */
		minLen,

		/**
		 * structure field; field type xs:int
		 * optional;
		 */
		need,

		/**
		 * structure field; field type xs:int
		 * optional;
		 */
		needLoad,

		/**
		 * structure field; field type xs:int
		 * optional;
		 */
		needUnload,

		/**
		 * structure field; field type xs:short
		 * optional;
		 */
		priority,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		stringValue,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		uom,

		/**
		 * structure field; field type xs:string
		 * optional;
		 */
		valueMap

	}

}
