/*
 * Filter and sort conditions over OrderGroupT, with one block per member in alphabetical order.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import java.util.Date;

import org.w3c.cci2.AnyTypePredicate;
import org.w3c.cci2.ComparableTypePredicate;
import org.w3c.cci2.OptionalFeaturePredicate;
import org.w3c.cci2.SimpleTypeOrder;
import org.w3c.cci2.StringTypeOrder;
import org.w3c.cci2.StringTypePredicate;

public interface OrderGroupTQuery
    extends AnyTypePredicate {

    /**
     * assignedToResourceId, description and plannedExecutionAt are queried as optional members.
     * Each gets a feature predicate, forAll and thereExists variants typed to its value, and an
     * order method.
     */
    public OptionalFeaturePredicate assignedToResourceId();
    public StringTypePredicate forAllAssignedToResourceId();
    public StringTypePredicate thereExistsAssignedToResourceId();
    public StringTypeOrder orderByAssignedToResourceId();
    public OptionalFeaturePredicate description();
    public StringTypePredicate forAllDescription();
    public StringTypePredicate thereExistsDescription();
    public StringTypeOrder orderByDescription();
    /**
     * groupType matches the primitive int getter. It takes an Integer comparison predicate
     * directly, with no forAll or thereExists variant.
     */
    public ComparableTypePredicate<Integer> groupType();
    public SimpleTypeOrder orderByGroupType();
    /**
     * id and name are queried as mandatory strings, with one predicate and one order method each.
     */
    public StringTypePredicate id();
    public StringTypeOrder orderById();
    public StringTypePredicate name();
    public StringTypeOrder orderByName();
    public OptionalFeaturePredicate plannedExecutionAt();
    public ComparableTypePredicate<Date> forAllPlannedExecutionAt();
    public ComparableTypePredicate<Date> thereExistsPlannedExecutionAt();
    public SimpleTypeOrder orderByPlannedExecutionAt();
}
