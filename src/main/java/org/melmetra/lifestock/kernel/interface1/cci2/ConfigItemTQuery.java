/*
 * Declares the query surface for configuration items: one factory method per attribute, each
 * returning a predicate or order object from the org.w3c.cci2 library that a caller refines to
 * filter or sort results. Sixteen value attributes follow one pattern of four methods: a plain
 * optional-feature predicate, a forAll and a thereExists method returning a predicate typed to the
 * value, and an orderBy method. Three further attributes, dataType, editor and configurationType,
 * get only a typed predicate and an order. The interface is itself a predicate, extending
 * AnyTypePredicate, and ContractPositionTQuery, ContractTQuery and ContractTypeTQuery return it
 * from their forAll and thereExists configuration methods.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

/**
 * Query predicates and orders for configuration items.
 *
 */
public interface ConfigItemTQuery
    extends org.w3c.cci2.AnyTypePredicate
{


    /**
     * Returns an OptionalFeaturePredicate, as do the fifteen methods after it; it addresses the
     * attribute as a whole, while tests on its value go through the matching forAll or thereExists
     * method.
     */
    org.w3c.cci2.OptionalFeaturePredicate booleanValue(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate dateTimeValue(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate decimalValue(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate inputMask(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate integerValue(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate label(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate lastEnteredAsDefault(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate maxLen(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate minLen(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate need(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate needLoad(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate needUnload(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate priority(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate stringValue(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate uom(
        
    );
    
    org.w3c.cci2.OptionalFeaturePredicate valueMap(
        
    );
    
    /**
     * The forAll methods return predicates typed by value kind: BooleanTypePredicate for
     * booleanValue and lastEnteredAsDefault, StringTypePredicate for the text attributes, and
     * ComparableTypePredicate over Date, BigDecimal, Integer or Short for the rest.
     */
    org.w3c.cci2.BooleanTypePredicate forAllBooleanValue(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<java.util.Date> forAllDateTimeValue(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<java.math.BigDecimal> forAllDecimalValue(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllInputMask(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Integer> forAllIntegerValue(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllLabel(
        
    );
    
    org.w3c.cci2.BooleanTypePredicate forAllLastEnteredAsDefault(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Integer> forAllMaxLen(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Integer> forAllMinLen(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Integer> forAllNeed(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Integer> forAllNeedLoad(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Integer> forAllNeedUnload(
        
    );
    
    /**
     * Priority is compared as Short, not Integer, here and in thereExistsPriority, so comparison
     * values must be Short.
     */
    org.w3c.cci2.ComparableTypePredicate<Short> forAllPriority(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllStringValue(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllUom(
        
    );
    
    org.w3c.cci2.StringTypePredicate forAllValueMap(
        
    );
    
    /**
     * Order methods return StringTypeOrder for the text attributes and SimpleTypeOrder for
     * everything else, including the two boolean attributes; each of the sixteen value attributes
     * can be sorted on.
     */
    org.w3c.cci2.SimpleTypeOrder orderByBooleanValue(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByDateTimeValue(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByDecimalValue(
        
    );

    org.w3c.cci2.StringTypeOrder orderByInputMask(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByIntegerValue(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByLabel(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByLastEnteredAsDefault(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByMaxLen(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByMinLen(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByNeed(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByNeedLoad(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByNeedUnload(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByPriority(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByStringValue(
        
    );

    org.w3c.cci2.StringTypeOrder orderByUom(
        
    );
    
    org.w3c.cci2.StringTypeOrder orderByValueMap(
        
    );
    
    /**
     * The thereExists methods mirror the forAll group one for one, with the same predicate type
     * per attribute, so switching between the two never changes the type a caller works with.
     */
    org.w3c.cci2.BooleanTypePredicate thereExistsBooleanValue(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<java.util.Date> thereExistsDateTimeValue(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<java.math.BigDecimal> thereExistsDecimalValue(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsInputMask(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Integer> thereExistsIntegerValue(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsLabel(
        
    );
    
    org.w3c.cci2.BooleanTypePredicate thereExistsLastEnteredAsDefault(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Integer> thereExistsMaxLen(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Integer> thereExistsMinLen(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Integer> thereExistsNeed(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Integer> thereExistsNeedLoad(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Integer> thereExistsNeedUnload(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Short> thereExistsPriority(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsStringValue(
        
    );

    org.w3c.cci2.StringTypePredicate thereExistsUom(
        
    );
    
    org.w3c.cci2.StringTypePredicate thereExistsValueMap(
        
    );
    
    /**
     * dataType, editor and configurationType return typed predicates directly, with no
     * optional-feature, forAll or thereExists variant, so a condition applies to their value
     * without a quantifier step.
     */
    org.w3c.cci2.ComparableTypePredicate<Integer> dataType(
        
    );
    
    org.w3c.cci2.ComparableTypePredicate<Integer> editor(
        
    );
    
    org.w3c.cci2.StringTypePredicate configurationType(
        
    );
    
    /**
     * Only these three order methods cover the non-optional attributes; dataType and editor sort
     * through SimpleTypeOrder, configurationType through StringTypeOrder.
     */
    org.w3c.cci2.SimpleTypeOrder orderByDataType(
        
    );
    
    org.w3c.cci2.SimpleTypeOrder orderByEditor(
        
    );

    org.w3c.cci2.StringTypeOrder orderByConfigurationType(
        
    );
    
}
