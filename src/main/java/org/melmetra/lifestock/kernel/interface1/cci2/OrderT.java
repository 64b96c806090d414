/*
 * Read-only order: single values such as ids, partner, order date and planned duration in hours,
 * plus lists of coordinates, group assignments, media ids and positions. The generic list getters
 * let the caller choose the element subtype T by assignment. Because of erasure, a T that does not
 * match the stored elements fails with ClassCastException only when an element is read.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public interface OrderT {

    String getAssignedToResourceId();

    <T extends LngLatT> List<T> getCoordinates();

    String getCustomerReference();

    String getDetailsDocument();

    <T extends OrderGroupAssignmentT> List<T> getGroups();

    /**
     * mediaIds holds plain id strings, unlike the other lists, which hold structured elements.
     */
    List<String> getMediaIds();

    String getName();

    Date getOrderDate();

    String getOrderId();

    String getPartnerId();

    String getPartnerName();

    BigDecimal getPlannedDurationHrs();

    <T extends OrderPositionT> List<T> getPositions();

    String getRelatedProductName();

    String getSearchKey();

    enum Member {
        assignedToResourceId,
        coordinates,
        customerReference,
        detailsDocument,
        groups,
        mediaIds,
        name,
        orderDate,
        orderId,
        partnerId,
        partnerName,
        plannedDurationHrs,
        positions,
        relatedProductName,
        searchKey;
    }
}
