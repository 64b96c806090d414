/*
 * Joins the cci2 ExternalInterface with RefObject_1_0 and declares no members of its own.
 */
package org.melmetra.lifestock.kernel.interface1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefObject_1_0;

public interface ExternalInterface
	extends
		org.melmetra.lifestock.kernel.interface1.cci2.ExternalInterface,
		RefObject_1_0 {

}
