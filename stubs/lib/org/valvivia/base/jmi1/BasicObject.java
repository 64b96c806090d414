// Stand-in for the org.valvivia base library (not served by any registry): the JMI view of BasicObject.
package org.valvivia.base.jmi1;

/**
 * Basic object.
 */
public interface BasicObject
    extends org.valvivia.base.cci2.BasicObject, org.valvivia.base.accessor.jmi.cci.RefObject_1_0
{

}
