/*
 * Cci2 view of a policy whose parent attribute is itself a Policy, so policies can form a chain;
 * the jmi1 Policy narrows getParent to its own type.
 */
package org.valvivia.security.authorization1.cci2;

import org.oasisopen.cci2.QualifierType;
import org.valvivia.base.cci2.BasicObject;

/**
 * Segment Based Policy.
 *
 */
public interface Policy
    extends
        BasicObject,
        org.valvivia.security.realm1.cci2.Policy
{

    /**
     * Retrieves the value of the <code>parent</code> attribute.
     *
     * @return the value of the attribute
     */
    Policy getParent();

    /**
     * Sets the value of the <code>parent</code> attribute.
     *
     * @param value
     *          the new value of the attribute
     */
    void setParent(
        Policy value
    );

    /**
     * Names a policy by its id, the qualifier type of that id and the identity of the segment
     * holding it.
     */
    interface Identity extends org.oasisopen.cci2.Identity {
    	String getId();
    	QualifierType getIdType();
    	org.valvivia.base.cci2.Segment.Identity getSegment();
    }

}
