/*
 * Query over the media summary type, without the blob content. Each of its three string members
 * gets one predicate method for filtering and one order method for sorting.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import org.w3c.cci2.AnyTypePredicate;
import org.w3c.cci2.StringTypeOrder;
import org.w3c.cci2.StringTypePredicate;

/**
 * Light version of MediaT (without blob content)
 */
public interface MediaInfoTQuery
    extends AnyTypePredicate {

    public StringTypePredicate mediaId();
    public StringTypeOrder orderByMediaId();
    public StringTypePredicate mimeType();
    public StringTypeOrder orderByMimeType();
    public StringTypePredicate name();
    public StringTypeOrder orderByName();
}
