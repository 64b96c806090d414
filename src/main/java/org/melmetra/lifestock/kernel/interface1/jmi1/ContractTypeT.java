/*
 * Contract type definition struct: ids with matching display names for client, order and
 * third-party groups and product classifications, a List of ConfigItemT entries, and Boolean
 * feature flags.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

import java.util.List;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

public interface ContractTypeT
	extends
		RefStruct_1_0,
		org.melmetra.lifestock.kernel.interface1.cci2.ContractTypeT {

	/**
	 * Integer wrapper: unboxing a null result into an int throws NullPointerException, as with
	 * every other wrapper getter here.
	 */
	public Integer getAllowedBackdatingDays();

	public Integer getCalculationRule();

	public String getClientGroupId();

	public String getClientGroupName();

	public List<ConfigItemT> getConfiguration();

	public String getContractTypeId();

	/**
	 * Only this short and the int report type are primitives; all other numeric and flag values
	 * may be null.
	 */
	public short getContractTypeType();

	public String getExtendedProductClassificationId();

	public Short getInventoryBookings();

	public String getName();

	public String getOrderGroupId();

	public String getOrderGroupName();

	public String getPositionTemplate();

	public Short getPriority();

	public String getProductClassificationAutoId();

	public String getProductClassificationAutoName();

	public String getProductClassificationId();

	public String getProductClassificationName();

	public String getRelatedProductClassificationId();

	public String getRelatedProductClassificationName();

	public int getReportType();

	public String getThirdpartyGroupId();

	public String getThirdpartyGroupName();

	public String getThirdpartyLabel();

	/**
	 * The is-prefixed flags from here down return Boolean wrappers, so a null result used directly
	 * as an if condition throws NullPointerException.
	 */
	public Boolean isCanCreateOrder();

	public Boolean isCanCreateRelatedProduct();

	public Boolean isCopyOrderPositions();

	public Boolean isCreateDispoPositionsWithQuantity();

	public Boolean isRelatedProductIsCustomerSpecific();

	public Boolean isShortenedPositionCreation();

	public Boolean isSticky();

}
