/*
 * Contract line struct: product, position and order position ids, name, location, transport group,
 * assigned EAN, BigDecimal price per unit and quantity, and a nullable Integer discount percent.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

import java.math.BigDecimal;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

public interface ContractPositionT
	extends
		RefStruct_1_0,
		org.melmetra.lifestock.kernel.interface1.cci2.ContractPositionT {

	public String getAssignedEan();

	public Integer getDiscountPercent();

	public String getLocation();

	public String getName();

	public String getOrderPositionId();

	public String getPositionId();

	public BigDecimal getPricePerUnit();

	public String getProductId();

	public BigDecimal getQuantity();

	public String getTransportGroup();

}
