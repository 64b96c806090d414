package org.valvivia.security.authorization1.jmi1;

import org.valvivia.base.jmi1.BasicObject;

/**
 * Segment Based Policy.
 *
 */
public interface Policy
	extends
		org.valvivia.security.authorization1.cci2.Policy,
		BasicObject,
		org.valvivia.security.realm1.jmi1.Policy
{

    /**
     * Retrieves the value of the <code>parent</code> object.
     *
     * @return the value of the object
     */
    Policy getParent();

    /**
     * Sets the value of the <code>parent</code> attribute.
     *
     * @param value
     *          the new value of the attribute
     */
	@Override
    void setParent(
        org.valvivia.security.authorization1.cci2.Policy value
    );

}
