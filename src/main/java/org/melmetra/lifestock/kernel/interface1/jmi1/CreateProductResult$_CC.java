/*
 * Static helper returning _this.getProduct() as the cci2 ProductT; passing null throws
 * NullPointerException.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

public final class CreateProductResult$_CC {

	public static org.melmetra.lifestock.kernel.interface1.cci2.ProductT
		$default$getProduct(
			CreateProductResult _this
		) {
		return _this.getProduct();
	}

}
