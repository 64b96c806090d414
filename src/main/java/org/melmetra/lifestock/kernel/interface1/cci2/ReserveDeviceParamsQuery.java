/*
 * Query over device reservation arguments. deviceId and loginId each expose a direct
 * StringTypePredicate and a StringTypeOrder.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import org.w3c.cci2.AnyTypePredicate;
import org.w3c.cci2.StringTypeOrder;
import org.w3c.cci2.StringTypePredicate;

public interface ReserveDeviceParamsQuery
    extends AnyTypePredicate
{

    StringTypePredicate deviceId();

    StringTypeOrder orderByDeviceId();

    StringTypePredicate loginId();

    StringTypeOrder orderByLoginId();

}
