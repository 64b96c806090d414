package org.valvivia.security.authorization1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefObject_1_0;

/**
 * Model Element Privilege.
 *
 */
public interface ModelElementPrivilege
	extends
		org.valvivia.security.authorization1.cci2.ModelElementPrivilege,
		RefObject_1_0
{

}
