/*
 * Result struct returning a jmi1 OrderT struct and a primitive int status, never null.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

public interface CreateOrderResult
	extends
		RefStruct_1_0,
		org.melmetra.lifestock.kernel.interface1.cci2.CreateOrderResult {

	public OrderT getOrder();

	public int getStatus();

}
