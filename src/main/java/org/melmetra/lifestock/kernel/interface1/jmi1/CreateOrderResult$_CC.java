/*
 * Static helper returning _this.getOrder() as the cci2 OrderT; passing null throws
 * NullPointerException.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

public final class CreateOrderResult$_CC {

	public static org.melmetra.lifestock.kernel.interface1.cci2.OrderT
		$default$getOrder(
			CreateOrderResult _this
		) {
		return _this.getOrder();
	}

}
