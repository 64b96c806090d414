package org.valvivia.security.authorization1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefObject_1_0;

/**
 * Resource Privilege
 *
 */

public interface ResourcePrivilege
	extends
		org.valvivia.security.authorization1.cci2.ResourcePrivilege,
		RefObject_1_0
{

}
