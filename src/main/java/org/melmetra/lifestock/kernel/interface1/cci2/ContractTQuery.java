/*
 * Builds filter and sort criteria for contracts, the top of a chain that reaches positions through
 * ContractPositionTQuery and configuration items through ConfigItemTQuery. Five attributes,
 * contractDate, contractId, operation, pending and typeId, are filtered directly with typed
 * predicates. Eleven optional attributes get an OptionalFeaturePredicate and the three lists,
 * configuration, mediaIds and positions, a MultivaluedFeaturePredicate; these fourteen also have
 * forAll and thereExists value predicates. Sorting covers every attribute except the three lists.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Query predicates and orders for contracts.
 *
 */
public interface ContractTQuery
    extends org.w3c.cci2.AnyTypePredicate
{

    /**
     * Multivalued, like mediaIds and positions; none of these three has an orderBy method.
     */
    org.w3c.cci2.MultivaluedFeaturePredicate configuration(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate comment(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<java.util.Date> contractDate(
        
    );
    
    org.w3c.cci2.StringTypePredicate contractId(
        
    );
    
    org.w3c.cci2.MultivaluedFeaturePredicate mediaIds(
        
    );
    
    /**
     * operation is an int on ContractT and is compared here as Integer.
     */
    org.w3c.cci2.ComparableTypePredicate<Integer> operation(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate orderId(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate paidAmount(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate partnerId(
        
    );
    
    /**
     * pending is filtered with a BooleanTypePredicate directly, matching ContractT, which returns
     * it as a primitive boolean.
     */
    org.w3c.cci2.BooleanTypePredicate pending(
        
    );
    
    org.w3c.cci2.MultivaluedFeaturePredicate positions(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate relatedProductId(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate reporterId(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate resourceId(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate routeId(
        
    );
    
    /**
     * routePlannedExecutionAt is optional here while contractDate is mandatory, though both are
     * compared as java.util.Date in their typed predicates.
     */
    org.w3c.cci2.OptionalFeaturePredicate routePlannedExecutionAt(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate thirdpartyId(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate totalAmountIncludingTax(
        
    );
    
    org.w3c.cci2.StringTypePredicate typeId(
        
    );
    
    ConfigItemTQuery forAllConfiguration(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllComment(
        
    );
    
    /**
     * mediaIds elements are strings, so conditions on them are string predicates on each
     * identifier.
     */
    org.w3c.cci2.StringTypePredicate forAllMediaIds(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllOrderId(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<java.math.BigDecimal> forAllPaidAmount(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllPartnerId(
        
    );
    
    /**
     * Returns a whole ContractPositionTQuery, so a caller can filter contracts by their positions
     * and, through that query's configuration methods, by the positions' configuration items.
     */
    ContractPositionTQuery forAllPositions(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllRelatedProductId(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllReporterId(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllResourceId(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllRouteId(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<java.util.Date> forAllRoutePlannedExecutionAt(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllThirdpartyId(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<java.math.BigDecimal> forAllTotalAmountIncludingTax(
        
    );
    
    /**
     * contractDate and routePlannedExecutionAt are dates but sort through SimpleTypeOrder, like
     * the numeric and boolean attributes; only text attributes get StringTypeOrder.
     */
    org.w3c.cci2.SimpleTypeOrder orderByContractDate(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByContractId(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByComment(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByOrderId(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByPaidAmount(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByPartnerId(
        
    );
    
    /**
     * pending sorts through SimpleTypeOrder; as a boolean it has only two distinct keys.
     */
    org.w3c.cci2.SimpleTypeOrder orderByPending(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByRelatedProductId(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByReporterId(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByResourceId(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByRouteId(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByRoutePlannedExecutionAt(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByThirdpartyId(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByTotalAmountIncludingTax(
        
    );

    org.w3c.cci2.SimpleTypeOrder orderByOperation(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByTypeId(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsComment(
        
    );
    
    ConfigItemTQuery thereExistsConfiguration(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsMediaIds(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsOrderId(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsPartnerId(
        
    );
    
    /**
     * Mirrors forAllPositions with the same nested ContractPositionTQuery type.
     */
    ContractPositionTQuery thereExistsPositions(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsRelatedProductId(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsReporterId(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsResourceId(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsRouteId(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<java.util.Date> thereExistsRoutePlannedExecutionAt(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsThirdpartyId(
        
    );

    org.w3c.cci2.ComparableTypePredicate<java.math.BigDecimal> thereExistsTotalAmountIncludingTax(
        
    );
    
    /**
     * paidAmount, like totalAmountIncludingTax above it, is compared as BigDecimal, so conditions
     * use exact decimal values such as 19.99 rather than double.
     */
    org.w3c.cci2.ComparableTypePredicate<java.math.BigDecimal> thereExistsPaidAmount(
        
    );
    
}
