package org.valvivia.security.authorization1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefObject_1_0;

/**
 * Model Class Privilege.
 *
 */
public interface ModelClassPrivilege
	extends
		org.valvivia.security.authorization1.cci2.ModelClassPrivilege,
		RefObject_1_0
{

}
