/*
 * Filter and sort conditions over OrderPositionT. OrderTQuery also hands this query out as the
 * element query for an order's positions.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import java.math.BigDecimal;

import org.w3c.cci2.AnyTypePredicate;
import org.w3c.cci2.ComparableTypePredicate;
import org.w3c.cci2.OptionalFeaturePredicate;
import org.w3c.cci2.SimpleTypeOrder;
import org.w3c.cci2.StringTypeOrder;
import org.w3c.cci2.StringTypePredicate;

public interface OrderPositionTQuery
    extends AnyTypePredicate {

    /**
     * The three BigDecimal amounts are optional members. Each has a feature predicate, forAll and
     * thereExists numeric comparisons, and an order method.
     */
    public OptionalFeaturePredicate maxQuantity();
    public ComparableTypePredicate<BigDecimal> forAllMaxQuantity();
    public ComparableTypePredicate<BigDecimal> thereExistsMaxQuantity();
    public SimpleTypeOrder orderByMaxQuantity();
    public OptionalFeaturePredicate minQuantity();
    public ComparableTypePredicate<BigDecimal> forAllMinQuantity();
    public ComparableTypePredicate<BigDecimal> thereExistsMinQuantity();
    public SimpleTypeOrder orderByMinQuantity();
    /**
     * The two id strings are queried as mandatory, with one predicate and one order method each.
     */
    public StringTypePredicate positionId();
    public StringTypeOrder orderByPositionId();
    public StringTypePredicate productId();
    public StringTypeOrder orderByProductId();
    public OptionalFeaturePredicate quantity();
    public ComparableTypePredicate<BigDecimal> forAllQuantity();
    public ComparableTypePredicate<BigDecimal> thereExistsQuantity();
    public SimpleTypeOrder orderByQuantity();
}
