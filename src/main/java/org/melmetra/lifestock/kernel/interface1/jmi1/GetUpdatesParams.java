/*
 * Update request parameters: feed id, locale and last sync time, plus last generation and sequence
 * number as primitive ints that cannot be null.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

import java.util.Date;

import org.valvivia.base.accessor.jmi.cci.RefStruct_1_0;

public interface GetUpdatesParams
	extends
		RefStruct_1_0,
		org.melmetra.lifestock.kernel.interface1.cci2.GetUpdatesParams {

	public String getFeedId();

	public int getLastGeneration();

	public Date getLastSyncTime();

	public String getLocale();

	public int getSequenceNumber();

}
