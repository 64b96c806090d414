package org.valvivia.security.realm1.jmi1;

import org.valvivia.base.accessor.jmi.cci.RefObject_1_0;

/**
 * Subject Facade
 *
 */
@SuppressWarnings({
	"unused"
})
public interface Subject extends
	org.valvivia.security.realm1.cci2.Subject,
	RefObject_1_0 {

}
