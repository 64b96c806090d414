// Stand-in for the org.valvivia base library (not served by any registry): the root of the model's segments.
package org.valvivia.base.cci2;

/**
 * Segment.
 */
public interface Segment
{

    /**
     * The identity of a segment.
     */
    interface Identity
        extends org.oasisopen.cci2.Identity
    {

    }

}
