/*
 * Filter and sort conditions over OrderGroupAssignmentT. OrderTQuery also returns this query as
 * the element query for an order's groups. Members that may be absent (both break dates and the
 * sequence number) get three predicate methods, while groupId gets a single string predicate.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.Date;

import org.w3c.cci2.AnyTypePredicate;
import org.w3c.cci2.ComparableTypePredicate;
import org.w3c.cci2.OptionalFeaturePredicate;
import org.w3c.cci2.SimpleTypeOrder;
import org.w3c.cci2.StringTypeOrder;
import org.w3c.cci2.StringTypePredicate;

public interface OrderGroupAssignmentTQuery
    extends AnyTypePredicate {

    /**
     * Each optional member comes as a trio: a feature predicate, then forAll and thereExists
     * variants typed to the value (Date here, Integer for the sequence number), followed by an
     * order method.
     */
    public OptionalFeaturePredicate breakFrom();
    public ComparableTypePredicate<Date> forAllBreakFrom();
    public ComparableTypePredicate<Date> thereExistsBreakFrom();
    public SimpleTypeOrder orderByBreakFrom();
    public OptionalFeaturePredicate breakUntil();
    public ComparableTypePredicate<Date> forAllBreakUntil();
    public ComparableTypePredicate<Date> thereExistsBreakUntil();
    public SimpleTypeOrder orderByBreakUntil();
    public StringTypePredicate groupId();
    public StringTypeOrder orderByGroupId();
    public OptionalFeaturePredicate sequenceNumber();
    public ComparableTypePredicate<Integer> forAllSequenceNumber();
    public ComparableTypePredicate<Integer> thereExistsSequenceNumber();
    public SimpleTypeOrder orderBySequenceNumber();
}
