/*
 * Defines the query interface for product records. Each method returns a predicate or ordering
 * object for one product feature, and the caller attaches conditions or a sort to it. Features
 * follow three shapes. Optional single-valued features, such as breed, have four methods: an
 * OptionalFeaturePredicate, an orderBy method, and forAll and thereExists predicates typed to the
 * value. Multivalued features, such as choiceIds, have a MultivaluedFeaturePredicate and the two
 * typed predicates but no ordering. Mandatory features (name and productId) return the typed
 * predicate directly, together with an ordering.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import org.w3c.cci2.AnyTypePredicate;
import org.w3c.cci2.BooleanTypePredicate;
import org.w3c.cci2.ComparableTypePredicate;
import org.w3c.cci2.MultivaluedFeaturePredicate;
import org.w3c.cci2.OptionalFeaturePredicate;
import org.w3c.cci2.SimpleTypeOrder;
import org.w3c.cci2.StringTypeOrder;
import org.w3c.cci2.StringTypePredicate;

/**
 * Because it extends AnyTypePredicate, a product query is itself a predicate over a product value,
 * and the per-feature methods below refine it.
 */
public interface ProductTQuery
    extends AnyTypePredicate
{

    OptionalFeaturePredicate alternateNumber();

    /**
     * String features are ordered through StringTypeOrder. Date, BigDecimal, Integer and boolean
     * features use SimpleTypeOrder instead.
     */
    StringTypeOrder orderByAlternateNumber();

    StringTypePredicate forAllAlternateNumber();

    StringTypePredicate thereExistsAlternateNumber();

    OptionalFeaturePredicate birthDate();

    SimpleTypeOrder orderByBirthDate();

    /**
     * Date features take ComparableTypePredicate<java.util.Date>, so conditions compare Date
     * values rather than strings. The same holds for lastCalfingDate and lastWeightingDate.
     */
    ComparableTypePredicate<java.util.Date> forAllBirthDate();

    ComparableTypePredicate<java.util.Date> thereExistsBirthDate();

    OptionalFeaturePredicate breed();

    StringTypeOrder orderByBreed();

    StringTypePredicate forAllBreed();

    StringTypePredicate thereExistsBreed();

    /**
     * choiceIds is multivalued and has no orderBy method. In this interface, ordering exists only
     * for single-valued features; classificationIds, locationIds, mediaIds and optionIds follow
     * the same rule.
     */
    MultivaluedFeaturePredicate choiceIds();

    StringTypePredicate forAllChoiceIds();

    StringTypePredicate thereExistsChoiceIds();

    MultivaluedFeaturePredicate classificationIds();

    StringTypePredicate forAllClassificationIds();

    StringTypePredicate thereExistsClassificationIds();

    /**
     * configuration is the only feature whose elements are structured. Its forAll and thereExists
     * methods return ConfigItemTQuery rather than a simple-type predicate, so conditions reach
     * into the fields of each contained item.
     */
    MultivaluedFeaturePredicate configuration();

    ConfigItemTQuery forAllConfiguration();

    ConfigItemTQuery thereExistsConfiguration();

    OptionalFeaturePredicate defaultQuantity();

    SimpleTypeOrder orderByDefaultQuantity();

    /**
     * The quantity, weight, price and tax-rate features are all BigDecimal and compare through
     * ComparableTypePredicate<java.math.BigDecimal>.
     */
    ComparableTypePredicate<java.math.BigDecimal> forAllDefaultQuantity();

    ComparableTypePredicate<java.math.BigDecimal> thereExistsDefaultQuantity();

    OptionalFeaturePredicate descriptionExternal();

    StringTypeOrder orderByDescriptionExternal();

    StringTypePredicate forAllDescriptionExternal();

    StringTypePredicate thereExistsDescriptionExternal();

    OptionalFeaturePredicate descriptionInternal();

    StringTypeOrder orderByDescriptionInternal();

    StringTypePredicate forAllDescriptionInternal();

    StringTypePredicate thereExistsDescriptionInternal();

    OptionalFeaturePredicate ean();

    StringTypeOrder orderByEan();

    StringTypePredicate forAllEan();

    StringTypePredicate thereExistsEan();

    OptionalFeaturePredicate gender();

    StringTypeOrder orderByGender();

    StringTypePredicate forAllGender();

    StringTypePredicate thereExistsGender();

    OptionalFeaturePredicate imageId();

    StringTypeOrder orderByImageId();

    StringTypePredicate forAllImageId();

    StringTypePredicate thereExistsImageId();

    OptionalFeaturePredicate lastCalfNr();

    StringTypeOrder orderByLastCalfNr();

    StringTypePredicate forAllLastCalfNr();

    StringTypePredicate thereExistsLastCalfNr();

    OptionalFeaturePredicate lastCalfingDate();

    SimpleTypeOrder orderByLastCalfingDate();

    ComparableTypePredicate<java.util.Date> forAllLastCalfingDate();

    ComparableTypePredicate<java.util.Date> thereExistsLastCalfingDate();

    OptionalFeaturePredicate lastWeight();

    SimpleTypeOrder orderByLastWeight();

    ComparableTypePredicate<java.math.BigDecimal> forAllLastWeight();

    ComparableTypePredicate<java.math.BigDecimal> thereExistsLastWeight();

    OptionalFeaturePredicate lastWeightingDate();

    SimpleTypeOrder orderByLastWeightingDate();

    ComparableTypePredicate<java.util.Date> forAllLastWeightingDate();

    ComparableTypePredicate<java.util.Date> thereExistsLastWeightingDate();

    MultivaluedFeaturePredicate locationIds();

    StringTypePredicate forAllLocationIds();

    StringTypePredicate thereExistsLocationIds();

    OptionalFeaturePredicate maxQuantity();

    SimpleTypeOrder orderByMaxQuantity();

    ComparableTypePredicate<java.math.BigDecimal> forAllMaxQuantity();

    ComparableTypePredicate<java.math.BigDecimal> thereExistsMaxQuantity();

    MultivaluedFeaturePredicate mediaIds();

    StringTypePredicate forAllMediaIds();

    StringTypePredicate thereExistsMediaIds();

    OptionalFeaturePredicate minQuantity();

    SimpleTypeOrder orderByMinQuantity();

    ComparableTypePredicate<java.math.BigDecimal> forAllMinQuantity();

    ComparableTypePredicate<java.math.BigDecimal> thereExistsMinQuantity();

    OptionalFeaturePredicate motherNr();

    StringTypeOrder orderByMotherNr();

    StringTypePredicate forAllMotherNr();

    StringTypePredicate thereExistsMotherNr();

    /**
     * name is mandatory. The StringTypePredicate comes back directly, with no
     * OptionalFeaturePredicate and no forAll or thereExists pair.
     */
    StringTypePredicate name();

    StringTypeOrder orderByName();

    MultivaluedFeaturePredicate optionIds();

    StringTypePredicate forAllOptionIds();

    StringTypePredicate thereExistsOptionIds();

    OptionalFeaturePredicate ownerId();

    StringTypeOrder orderByOwnerId();

    StringTypePredicate forAllOwnerId();

    StringTypePredicate thereExistsOwnerId();

    OptionalFeaturePredicate ownerName();

    StringTypeOrder orderByOwnerName();

    StringTypePredicate forAllOwnerName();

    StringTypePredicate thereExistsOwnerName();

    OptionalFeaturePredicate pricePerUnit();

    SimpleTypeOrder orderByPricePerUnit();

    ComparableTypePredicate<java.math.BigDecimal> forAllPricePerUnit();

    ComparableTypePredicate<java.math.BigDecimal> thereExistsPricePerUnit();

    /**
     * productId follows the same mandatory shape as name: a direct StringTypePredicate plus
     * StringTypeOrder.
     */
    StringTypePredicate productId();

    StringTypeOrder orderByProductId();

    OptionalFeaturePredicate productType();

    SimpleTypeOrder orderByProductType();

    /**
     * productType is Integer-valued, so its value predicates are ComparableTypePredicate<Integer>.
     * Its ordering is a SimpleTypeOrder, not a StringTypeOrder.
     */
    ComparableTypePredicate<Integer> forAllProductType();

    ComparableTypePredicate<Integer> thereExistsProductType();

    OptionalFeaturePredicate responsibleId();

    StringTypeOrder orderByResponsibleId();

    StringTypePredicate forAllResponsibleId();

    StringTypePredicate thereExistsResponsibleId();

    OptionalFeaturePredicate responsibleName();

    StringTypeOrder orderByResponsibleName();

    StringTypePredicate forAllResponsibleName();

    StringTypePredicate thereExistsResponsibleName();

    OptionalFeaturePredicate salesTaxRate();

    SimpleTypeOrder orderBySalesTaxRate();

    ComparableTypePredicate<java.math.BigDecimal> forAllSalesTaxRate();

    ComparableTypePredicate<java.math.BigDecimal> thereExistsSalesTaxRate();

    OptionalFeaturePredicate serialNumber();

    StringTypeOrder orderBySerialNumber();

    StringTypePredicate forAllSerialNumber();

    StringTypePredicate thereExistsSerialNumber();

    OptionalFeaturePredicate sortKey();

    StringTypeOrder orderBySortKey();

    StringTypePredicate forAllSortKey();

    StringTypePredicate thereExistsSortKey();

    OptionalFeaturePredicate uomName();

    StringTypeOrder orderByUomName();

    StringTypePredicate forAllUomName();

    StringTypePredicate thereExistsUomName();

    OptionalFeaturePredicate worktime();

    SimpleTypeOrder orderByWorktime();

    /**
     * worktime is the only boolean feature, so its value predicates are BooleanTypePredicate. It
     * still has an optional presence predicate and a SimpleTypeOrder.
     */
    BooleanTypePredicate forAllWorktime();

    BooleanTypePredicate thereExistsWorktime();

}
