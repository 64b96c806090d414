/*
 * Read-only order group. groupType is a primitive int, so it always has a value; the other members
 * are objects and can be null.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.Date;

public interface OrderGroupT {

    String getAssignedToResourceId();

    String getDescription();

    int getGroupType();

    String getId();

    String getName();

    Date getPlannedExecutionAt();

    enum Member {
        assignedToResourceId,
        description,
        groupType,
        id,
        name,
        plannedExecutionAt;
    }
}
