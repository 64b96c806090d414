package org.valvivia.security.realm1.jmi1;

/**
 * Group class interface
 *
 */
@SuppressWarnings({
	"unused"
})
public interface Group extends
	org.valvivia.security.realm1.cci2.Group,
	org.valvivia.security.realm1.jmi1.Principal {

}
