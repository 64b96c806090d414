/*
 * Builds filter and sort criteria for contract positions. Seven attributes that may be absent or
 * repeated, such as assignedEan, pricePerUnit and configuration, get a feature predicate plus
 * forAll and thereExists value predicates; positionId, name, productId and quantity are filtered
 * directly with a typed predicate. Configuration conditions descend into ConfigItemTQuery, and
 * ContractTQuery reaches this interface through its positions methods.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Query predicates and orders for contract positions.
 *
 */
public interface ContractPositionTQuery
    extends org.w3c.cci2.AnyTypePredicate
{


    org.w3c.cci2.OptionalFeaturePredicate assignedEan(
        
    );
    
    /**
     * configuration is the only multivalued attribute here, so it returns
     * MultivaluedFeaturePredicate and has no orderBy method.
     */
    org.w3c.cci2.MultivaluedFeaturePredicate configuration(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate discountPercent(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate location(
        
    );
    
    /**
     * positionId, name, productId and quantity have no forAll or thereExists variant; their value
     * predicate comes straight from these methods.
     */
    org.w3c.cci2.StringTypePredicate positionId(
        
    );
    
    org.w3c.cci2.StringTypePredicate name(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate orderPositionId(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate pricePerUnit(
        
    );
    
    org.w3c.cci2.StringTypePredicate productId(
        
    );
    
    /**
     * quantity is compared as BigDecimal, so tests use decimal values such as 2.5 rather than
     * integers.
     */
    org.w3c.cci2.ComparableTypePredicate<java.math.BigDecimal> quantity(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate transportGroup(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllAssignedEan(
        
    );
    
    /**
     * Returns a full ConfigItemTQuery instead of a simple predicate, so conditions on the nested
     * configuration items use that interface's own methods.
     */
    ConfigItemTQuery forAllConfiguration(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Integer> forAllDiscountPercent(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllLocation(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllOrderPositionId(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<java.math.BigDecimal> forAllPricePerUnit(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllTransportGroup(
        
    );
    
    /**
     * Every attribute except configuration can be sorted; numeric ones return SimpleTypeOrder and
     * text ones StringTypeOrder.
     */
    org.w3c.cci2.StringTypeOrder orderByAssignedEan(
        
    );

    org.w3c.cci2.SimpleTypeOrder orderByDiscountPercent(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByLocation(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByOrderPositionId(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByPricePerUnit(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByPositionId(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByName(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByProductId(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByQuantity(
        
    );

    org.w3c.cci2.StringTypeOrder orderByTransportGroup(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsAssignedEan(
        
    );
    
    ConfigItemTQuery thereExistsConfiguration(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Integer> thereExistsDiscountPercent(
        
    );

    org.w3c.cci2.StringTypePredicate thereExistsLocation(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsOrderPositionId(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<java.math.BigDecimal> thereExistsPricePerUnit(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsTransportGroup(
        
    );
  
}
