/*
 * Read-only ping answer holding one primitive int status, which always has a value.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface PingResult {
	
	public int getStatus();
	
	enum Member {
		status;
	}
	
}
