/*
 * Static helper returning _this.getBusiness() as the cci2 BusinessConfigT; passing null throws
 * NullPointerException.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

public final class GetConfigResult$_CC {

	public static org.melmetra.lifestock.kernel.interface1.cci2.BusinessConfigT
		$default$getBusiness(
			GetConfigResult _this
		) {
		return _this.getBusiness();
	}

}
