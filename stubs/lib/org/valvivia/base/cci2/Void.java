// Stand-in for the org.valvivia base library (not served by any registry): the result of operations that return nothing.
package org.valvivia.base.cci2;

/**
 * Void structure, the result of an operation without a result.
 */
public interface Void
{

	/**
	 * The Structure Fields: none
	 */
	public static enum Member {
	}

}
