/*
 * Read-only order line: position and product ids, plus quantity, minimum and maximum as
 * BigDecimal. OrderT returns these in its positions list.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import java.math.BigDecimal;

public interface OrderPositionT {

    BigDecimal getMaxQuantity();

    BigDecimal getMinQuantity();

    String getPositionId();

    String getProductId();

    BigDecimal getQuantity();

    enum Member {
        maxQuantity,
        minQuantity,
        positionId,
        productId,
        quantity;
    }
}
