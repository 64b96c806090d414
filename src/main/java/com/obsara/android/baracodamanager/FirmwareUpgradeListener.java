/*
 * Callback that receives firmware upgrade progress as an int percentage.
 */
package com.obsara.android.baracodamanager;

public interface FirmwareUpgradeListener {

	public abstract void upgradeProgress(final int percent);
}
