/*
 * Result struct: a nullable Integer next sequence number, a primitive int status and a primitive
 * boolean new-generation flag.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

public interface GetUpdatesResult
	extends
		RefStruct_1_0,
		org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesResult {

	public Integer getNextSequenceNumber();

	public int getStatus();

	public boolean isNewGeneration();

}
