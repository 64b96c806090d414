/*
 * Result struct: a nullable Integer new generation, a Date new sync time and a primitive int
 * status.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

import java.util.Date;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

public interface EndUpdateResult
	extends
		RefStruct_1_0,
		org.melmetra.lifestock.kernel.interface1.cci2.EndUpdateResult {

	public Integer getNewGeneration();

	public Date getNewSyncTime();

	public int getStatus();

}
