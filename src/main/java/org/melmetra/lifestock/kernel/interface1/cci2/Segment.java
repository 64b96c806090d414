/*
 * Extends the base Segment so that it gives typed access to the ExternalInterface objects it
 * contains.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

public interface Segment
    extends org.valvivia.base.cci2.Segment
{

    <T extends ExternalInterface> SegmentContainsExternalInterface.ExternalInterface<T> getExternalInterface();

}
