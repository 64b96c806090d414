package org.valvivia.security.authorization1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefObject_1_0;

/**
 * Model Reference Privilege.
 *
 */
public interface ModelReferencePrivilege
	extends
		org.valvivia.security.authorization1.cci2.ModelReferencePrivilege,
		RefObject_1_0
{

}
