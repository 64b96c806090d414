// Stand-in for the org.valvivia base library (not served by any registry): the JMI view of Segment.
package org.valvivia.base.jmi1;

/**
 * Segment.
 */
public interface Segment
    extends org.valvivia.base.cci2.Segment, org.valvivia.base.accessor.jmi.cci.RefObject_1_0
{

}
