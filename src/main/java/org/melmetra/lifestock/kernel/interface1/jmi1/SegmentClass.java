package org.melmetra.lifestock.kernel.interface1.jmi1;

/**
 * SegmentClass
 * 
 */
public interface SegmentClass
    extends javax.jmi.reflect.RefClass {

    /**
     * Create a refInstance.
     * 
     */
    public Segment createSegment(
    );

    /**
     * Retrieve a refInstance.
     * 
     */
    public Segment getSegment(
        Object id
    );

}
