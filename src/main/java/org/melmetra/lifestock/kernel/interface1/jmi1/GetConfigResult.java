/*
 * Result struct bundling a jmi1 BusinessConfigT, a primitive int status and a Date sync time.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

import java.util.Date;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

public interface GetConfigResult
	extends
		RefStruct_1_0,
		org.melmetra.lifestock.kernel.interface1.cci2.GetConfigResult {

	public BusinessConfigT getBusiness();

	public int getStatus();

	public Date getSyncTime();

}
