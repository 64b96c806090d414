/*
 * Filter and sort conditions over OrderT, with one block per member in alphabetical order.
 * Single-valued members follow the split used by the other queries: optional members get a feature
 * predicate plus forAll and thereExists variants, and mandatory members get one predicate. The
 * list members coordinates, groups, mediaIds and positions get a MultivaluedFeaturePredicate and
 * no order method.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import java.math.BigDecimal;
import java.util.Date;

import org.w3c.cci2.AnyTypePredicate;
import org.w3c.cci2.ComparableTypePredicate;
import org.w3c.cci2.MultivaluedFeaturePredicate;
import org.w3c.cci2.OptionalFeaturePredicate;
import org.w3c.cci2.SimpleTypeOrder;
import org.w3c.cci2.StringTypeOrder;
import org.w3c.cci2.StringTypePredicate;

public interface OrderTQuery
    extends AnyTypePredicate {

    public OptionalFeaturePredicate assignedToResourceId();
    public StringTypePredicate forAllAssignedToResourceId();
    public StringTypePredicate thereExistsAssignedToResourceId();
    public StringTypeOrder orderByAssignedToResourceId();
    /**
     * For coordinates, groups and positions, the forAll and thereExists methods return the element
     * type's own query, so conditions can reach into element fields. For example,
     * thereExistsGroups().groupId() puts a condition on the group id of any assignment an order
     * holds.
     */
    public MultivaluedFeaturePredicate coordinates();
    public LngLatTQuery forAllCoordinates();
    public LngLatTQuery thereExistsCoordinates();
    public OptionalFeaturePredicate customerReference();
    public StringTypePredicate forAllCustomerReference();
    public StringTypePredicate thereExistsCustomerReference();
    public StringTypeOrder orderByCustomerReference();
    public OptionalFeaturePredicate detailsDocument();
    public StringTypePredicate forAllDetailsDocument();
    public StringTypePredicate thereExistsDetailsDocument();
    public StringTypeOrder orderByDetailsDocument();
    public MultivaluedFeaturePredicate groups();
    public OrderGroupAssignmentTQuery forAllGroups();
    public OrderGroupAssignmentTQuery thereExistsGroups();
    /**
     * mediaIds holds strings, so its quantifier methods return string predicates instead of a
     * nested query.
     */
    public MultivaluedFeaturePredicate mediaIds();
    public StringTypePredicate forAllMediaIds();
    public StringTypePredicate thereExistsMediaIds();
    /**
     * name, orderId, partnerId and partnerName are queried as mandatory, with one predicate and
     * one order method each.
     */
    public StringTypePredicate name();
    public StringTypeOrder orderByName();
    public OptionalFeaturePredicate orderDate();
    public ComparableTypePredicate<Date> forAllOrderDate();
    public ComparableTypePredicate<Date> thereExistsOrderDate();
    public SimpleTypeOrder orderByOrderDate();
    public StringTypePredicate orderId();
    public StringTypeOrder orderByOrderId();
    public StringTypePredicate partnerId();
    public StringTypeOrder orderByPartnerId();
    public StringTypePredicate partnerName();
    public StringTypeOrder orderByPartnerName();
    /**
     * plannedDurationHrs compares as BigDecimal, matching the getter's type.
     */
    public OptionalFeaturePredicate plannedDurationHrs();
    public ComparableTypePredicate<BigDecimal> forAllPlannedDurationHrs();
    public ComparableTypePredicate<BigDecimal> thereExistsPlannedDurationHrs();
    public SimpleTypeOrder orderByPlannedDurationHrs();
    public MultivaluedFeaturePredicate positions();
    public OrderPositionTQuery forAllPositions();
    public OrderPositionTQuery thereExistsPositions();
    public OptionalFeaturePredicate relatedProductName();
    public StringTypePredicate forAllRelatedProductName();
    public StringTypePredicate thereExistsRelatedProductName();
    public StringTypeOrder orderByRelatedProductName();
    /**
     * searchKey, like relatedProductName above, is an optional string with string-typed
     * quantifiers and an order method.
     */
    public OptionalFeaturePredicate searchKey();
    public StringTypePredicate forAllSearchKey();
    public StringTypePredicate thereExistsSearchKey();
    public StringTypeOrder orderBySearchKey();
}
