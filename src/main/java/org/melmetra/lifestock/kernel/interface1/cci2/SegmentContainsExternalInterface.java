/*
 * Defines the container through which a segment holds ExternalInterface objects. Beyond the
 * Container operations, entries are added, looked up and removed by a QualifierType together with
 * a string id, so both values are needed to address one entry.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import org.oasisopen.cci2.QualifierType;
import org.w3c.cci2.Container;

public interface SegmentContainsExternalInterface
{

    public interface ExternalInterface<E>
        extends Container<E>
    {

        void add(
            QualifierType qualifier,
            String id,
            E value);

        E get(
            QualifierType qualifier,
            String id);

        void remove(
            QualifierType qualifier,
            String id);

    }

}
