/*
 * Builds filter and sort criteria for contract types, one group of factory methods per attribute
 * of ContractTypeT. contractTypeId, contractTypeType, name and reportType are filtered directly
 * with typed predicates; the twenty-six other scalar attributes get an OptionalFeaturePredicate,
 * and addOn and configuration a MultivaluedFeaturePredicate. Those twenty-eight also have forAll
 * and thereExists methods returning value-typed predicates, with configuration descending into
 * ConfigItemTQuery. Every attribute except addOn and configuration has an orderBy method.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Query predicates and orders for contract types.
 *
 */
public interface ContractTypeTQuery
    extends org.w3c.cci2.AnyTypePredicate
{


    /**
     * addOn is a list of integers, so it gets the multivalued predicate here, Integer comparisons
     * in forAllAddOn and thereExistsAddOn, and no order method.
     */
    org.w3c.cci2.MultivaluedFeaturePredicate addOn(
        
    );
    
    /**
     * From here the optional attributes each return OptionalFeaturePredicate, which covers the
     * attribute itself; value tests go through the forAll and thereExists methods further down.
     */
    org.w3c.cci2.OptionalFeaturePredicate allowedBackdatingDays(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate calculationRule(
        
    );
    
    /**
     * canCreateOrder is a boxed Boolean on ContractTypeT and is optional here; its value predicate
     * is a BooleanTypePredicate.
     */
    org.w3c.cci2.OptionalFeaturePredicate canCreateOrder(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate canCreateRelatedProduct(
        
    );
    
    /**
     * clientGroupId and clientGroupName are filtered independently, so a condition on one places
     * none on the other.
     */
    org.w3c.cci2.OptionalFeaturePredicate clientGroupId(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate clientGroupName(
        
    );
    
    org.w3c.cci2.MultivaluedFeaturePredicate configuration(
        
    );
    
    /**
     * contractTypeId is one of four attributes, with contractTypeType, name and reportType, whose
     * value predicate is returned directly and that have no forAll or thereExists variant.
     */
    org.w3c.cci2.StringTypePredicate contractTypeId(
        
    );
    
    /**
     * Compared as Short, matching the primitive short getter, so comparison values must be Short.
     */
    org.w3c.cci2.ComparableTypePredicate<Short> contractTypeType(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate copyOrderPositions(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate createDispoPositionsWithQuantity(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate extendedProductClassificationId(
        
    );
    
    /**
     * inventoryBookings and priority are Shorts, so their forAll and thereExists predicates take
     * Short values.
     */
    org.w3c.cci2.OptionalFeaturePredicate inventoryBookings(
        
    );
    
    org.w3c.cci2.StringTypePredicate name(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate orderGroupId(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate orderGroupName(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate positionTemplate(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate priority(
        
    );
    
    /**
     * The auto, plain, extended and related product classification ids and names are separate
     * optional strings, each with its own predicate, value tests and order.
     */
    org.w3c.cci2.OptionalFeaturePredicate productClassificationAutoId(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate productClassificationAutoName(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate productClassificationId(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate productClassificationName(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate relatedProductClassificationId(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate relatedProductClassificationName(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate relatedProductIsCustomerSpecific(
        
    );
    
    /**
     * reportType compares as Integer, matching its primitive int getter.
     */
    org.w3c.cci2.ComparableTypePredicate<Integer> reportType(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate shortenedPositionCreation(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate sticky(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate thirdpartyGroupId(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate thirdpartyGroupName(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate thirdpartyLabel(
        
    );
    
    /**
     * Integer comparisons serve addOn, allowedBackdatingDays and calculationRule, Short serves
     * inventoryBookings and priority, BooleanTypePredicate the seven flags, and
     * StringTypePredicate the ids, names, positionTemplate and thirdpartyLabel.
     */
    org.w3c.cci2.ComparableTypePredicate<Integer> forAllAddOn(
        
    );
    
    /**
     * allowedBackdatingDays is compared as Integer, so a condition such as at most 7 days takes an
     * Integer bound of 7.
     */
    org.w3c.cci2.ComparableTypePredicate<Integer> forAllAllowedBackdatingDays(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Integer> forAllCalculationRule(
        
    );
    
    org.w3c.cci2.BooleanTypePredicate forAllCanCreateOrder(
        
    );
    
    org.w3c.cci2.BooleanTypePredicate forAllCanCreateRelatedProduct(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllClientGroupId(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllClientGroupName(
        
    );
    
    /**
     * Returns a nested ConfigItemTQuery rather than a simple predicate, so conditions on
     * configuration items use that interface's methods; thereExistsConfiguration does the same.
     */
    ConfigItemTQuery forAllConfiguration(
        
    );
    
    org.w3c.cci2.BooleanTypePredicate forAllCopyOrderPositions(
        
    );
    
    org.w3c.cci2.BooleanTypePredicate forAllCreateDispoPositionsWithQuantity(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllExtendedProductClassificationId(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Short> forAllInventoryBookings(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllOrderGroupId(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllOrderGroupName(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllPositionTemplate(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Short> forAllPriority(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllProductClassificationAutoId(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllProductClassificationAutoName(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllProductClassificationId(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllProductClassificationName(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllRelatedProductClassificationId(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllRelatedProductClassificationName(
        
    );
    
    org.w3c.cci2.BooleanTypePredicate forAllRelatedProductIsCustomerSpecific(
        
    );
    
    org.w3c.cci2.BooleanTypePredicate forAllShortenedPositionCreation(
        
    );
    
    org.w3c.cci2.BooleanTypePredicate forAllSticky(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllThirdpartyGroupId(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllThirdpartyGroupName(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllThirdpartyLabel(
        
    );
    
    /**
     * Order methods start here, with none for the lists addOn and configuration; booleans and
     * numbers sort through SimpleTypeOrder, text through StringTypeOrder.
     */
    org.w3c.cci2.SimpleTypeOrder orderByAllowedBackdatingDays(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByCalculationRule(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByCanCreateOrder(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByCanCreateRelatedProduct(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByClientGroupId(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByClientGroupName(
        
    );
    
    /**
     * The four directly filtered attributes, contractTypeId, contractTypeType, name and
     * reportType, are sortable like the optional ones.
     */
    org.w3c.cci2.StringTypeOrder orderByContractTypeId(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByContractTypeType(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByCopyOrderPositions(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByCreateDispoPositionsWithQuantity(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByExtendedProductClassificationId(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByInventoryBookings(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByName(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByOrderGroupId(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByOrderGroupName(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByPositionTemplate(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByPriority(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByProductClassificationAutoId(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByProductClassificationAutoName(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByProductClassificationId(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByProductClassificationName(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByRelatedProductClassificationId(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByRelatedProductClassificationName(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByRelatedProductIsCustomerSpecific(
        
    );
    
    /**
     * reportType sorts by its integer value through SimpleTypeOrder.
     */
    org.w3c.cci2.SimpleTypeOrder orderByReportType(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByShortenedPositionCreation(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderBySticky(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByThirdpartyGroupId(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByThirdpartyGroupName(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByThirdpartyLabel(
        
    );
    
    /**
     * The thereExists group repeats the forAll group attribute for attribute with the same
     * predicate types, so a condition can switch between the two without changing the code that
     * fills it in.
     */
    org.w3c.cci2.ComparableTypePredicate<Integer> thereExistsAddOn(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Integer> thereExistsAllowedBackdatingDays(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Integer> thereExistsCalculationRule(
        
    );
    
    org.w3c.cci2.BooleanTypePredicate thereExistsCanCreateOrder(
        
    );
    
    org.w3c.cci2.BooleanTypePredicate thereExistsCanCreateRelatedProduct(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsClientGroupId(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsClientGroupName(
        
    );
    
    ConfigItemTQuery thereExistsConfiguration(
        
    );
    
    org.w3c.cci2.BooleanTypePredicate thereExistsCopyOrderPositions(
        
    );
    
    org.w3c.cci2.BooleanTypePredicate thereExistsCreateDispoPositionsWithQuantity(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsExtendedProductClassificationId(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Short> thereExistsInventoryBookings(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsOrderGroupId(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsOrderGroupName(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsPositionTemplate(
        
    );
    
    /**
     * priority compares as Short here, as it does in ConfigItemTQuery.
     */
    org.w3c.cci2.ComparableTypePredicate<Short> thereExistsPriority(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsProductClassificationAutoId(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsProductClassificationAutoName(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsProductClassificationId(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsProductClassificationName(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsRelatedProductClassificationId(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsRelatedProductClassificationName(
        
    );
    
    /**
     * relatedProductIsCustomerSpecific is a boxed Boolean flag, tested with a BooleanTypePredicate
     * like the other six flags.
     */
    org.w3c.cci2.BooleanTypePredicate thereExistsRelatedProductIsCustomerSpecific(
        
    );
    
    org.w3c.cci2.BooleanTypePredicate thereExistsShortenedPositionCreation(
        
    );
    
    org.w3c.cci2.BooleanTypePredicate thereExistsSticky(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsThirdpartyGroupId(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsThirdpartyGroupName(
        
    );
    
    /**
     * thirdpartyLabel closes both quantifier groups; it is a String on ContractTypeT and is tested
     * with StringTypePredicate.
     */
    org.w3c.cci2.StringTypePredicate thereExistsThirdpartyLabel(
        
    );
    
}
