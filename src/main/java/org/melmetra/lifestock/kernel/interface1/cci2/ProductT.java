/*
 * Read-only product record that carries catalog data (EAN, serial and alternate numbers, price,
 * tax rate, quantities, unit name, owner and responsible) and animal data (breed, gender, birth
 * date, mother number, last calf number and date, last weight and its date). The list getters hold
 * plain id strings for choices, classifications, locations, media and options. configuration holds
 * ConfigItemT elements, with the subtype chosen by the caller's type argument.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public interface ProductT {

    String getAlternateNumber();

    Date getBirthDate();

    String getBreed();

    List<String> getChoiceIds();

    List<String> getClassificationIds();

    <T extends ConfigItemT> List<T> getConfiguration();

    /**
     * defaultQuantity, minQuantity, maxQuantity, pricePerUnit, salesTaxRate and lastWeight are
     * BigDecimal, so they keep exact decimal values rather than binary approximations.
     */
    BigDecimal getDefaultQuantity();

    String getDescriptionExternal();

    String getDescriptionInternal();

    String getEan();

    String getGender();

    String getImageId();

    String getLastCalfNr();

    Date getLastCalfingDate();

    BigDecimal getLastWeight();

    Date getLastWeightingDate();

    List<String> getLocationIds();

    BigDecimal getMaxQuantity();

    List<String> getMediaIds();

    BigDecimal getMinQuantity();

    String getMotherNr();

    String getName();

    List<String> getOptionIds();

    String getOwnerId();

    String getOwnerName();

    BigDecimal getPricePerUnit();

    String getProductId();

    /**
     * productType is a boxed Integer, so it can be null, unlike the primitive int group type in
     * OrderGroupT.
     */
    Integer getProductType();

    String getResponsibleId();

    String getResponsibleName();

    BigDecimal getSalesTaxRate();

    String getSerialNumber();

    String getSortKey();

    String getUomName();

    /**
     * Returns a boxed Boolean despite the is-prefix, so callers must handle null before unboxing.
     */
    Boolean isWorktime();

    /**
     * Member names the features alphabetically, one constant per getter, using the getter's
     * property name.
     */
    enum Member {
        alternateNumber,
        birthDate,
        breed,
        choiceIds,
        classificationIds,
        configuration,
        defaultQuantity,
        descriptionExternal,
        descriptionInternal,
        ean,
        gender,
        imageId,
        lastCalfNr,
        lastCalfingDate,
        lastWeight,
        lastWeightingDate,
        locationIds,
        maxQuantity,
        mediaIds,
        minQuantity,
        motherNr,
        name,
        optionIds,
        ownerId,
        ownerName,
        pricePerUnit,
        productId,
        productType,
        responsibleId,
        responsibleName,
        salesTaxRate,
        serialNumber,
        sortKey,
        uomName,
        worktime;
    }
}
