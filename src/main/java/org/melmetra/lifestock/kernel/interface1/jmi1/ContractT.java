/*
 * Contract struct with ids linking partner, reporter, resource, route, third party, order, type
 * and related product, plus dates, a comment and BigDecimal amounts.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

import java.math.BigDecimal;
import java.util.Date;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

public interface ContractT
	extends
		RefStruct_1_0,
		org.melmetra.lifestock.kernel.interface1.cci2.ContractT {

	public String getComment();

	public Date getContractDate();

	public String getContractId();

	/**
	 * Operation is a primitive int and pending a primitive boolean, so neither can be null, unlike
	 * the other getters.
	 */
	public int getOperation();

	public String getOrderId();

	public BigDecimal getPaidAmount();

	public String getPartnerId();

	public String getRelatedProductId();

	public String getReporterId();

	public String getResourceId();

	public String getRouteId();

	public Date getRoutePlannedExecutionAt();

	public String getThirdpartyId();

	public BigDecimal getTotalAmountIncludingTax();

	public String getTypeId();

	public boolean isPending();

}
