/*
 * Read-only link from an order to a group: a group id, a break window given by two dates, and a
 * boxed sequence number. The matching query treats the dates and the sequence number as optional.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.Date;

public interface OrderGroupAssignmentT {

    Date getBreakFrom();

    Date getBreakUntil();

    String getGroupId();

    Integer getSequenceNumber();

    enum Member {
        breakFrom,
        breakUntil,
        groupId,
        sequenceNumber;
    }
}
