/*
 * Query over location trace submissions. The byte data has only a plain AnyTypePredicate and a
 * SimpleTypeOrder. deviceId uses string predicates, and traceFrom and traceUntil compare as Date
 * values.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import org.w3c.cci2.AnyTypePredicate;
import org.w3c.cci2.ComparableTypePredicate;
import org.w3c.cci2.SimpleTypeOrder;
import org.w3c.cci2.StringTypeOrder;
import org.w3c.cci2.StringTypePredicate;

public interface SubmitLocationTraceParamsQuery
    extends AnyTypePredicate
{

    AnyTypePredicate data();

    SimpleTypeOrder orderByData();

    StringTypePredicate deviceId();

    StringTypeOrder orderByDeviceId();

    ComparableTypePredicate<java.util.Date> traceFrom();

    SimpleTypeOrder orderByTraceFrom();

    ComparableTypePredicate<java.util.Date> traceUntil();

    SimpleTypeOrder orderByTraceUntil();

}
