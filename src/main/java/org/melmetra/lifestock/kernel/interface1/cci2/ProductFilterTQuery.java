/*
 * Filter and sort conditions over ProductFilterT. id and name are mandatory strings with one
 * predicate each. partnerId is optional, so it has a feature predicate plus forAll and thereExists
 * string variants, and each member has an order method.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import org.w3c.cci2.AnyTypePredicate;
import org.w3c.cci2.OptionalFeaturePredicate;
import org.w3c.cci2.StringTypeOrder;
import org.w3c.cci2.StringTypePredicate;

public interface ProductFilterTQuery
    extends AnyTypePredicate {

    public StringTypePredicate id();
    public StringTypeOrder orderById();
    public StringTypePredicate name();
    public StringTypeOrder orderByName();
    public OptionalFeaturePredicate partnerId();
    public StringTypePredicate forAllPartnerId();
    public StringTypePredicate thereExistsPartnerId();
    public StringTypeOrder orderByPartnerId();
}
