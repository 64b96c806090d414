/*
 * Query over registration results. principalName is optional, with a presence predicate, an
 * ordering, and forAll and thereExists string predicates. status is an int compared through
 * ComparableTypePredicate<Integer> and ordered by SimpleTypeOrder.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import org.w3c.cci2.AnyTypePredicate;
import org.w3c.cci2.ComparableTypePredicate;
import org.w3c.cci2.OptionalFeaturePredicate;
import org.w3c.cci2.SimpleTypeOrder;
import org.w3c.cci2.StringTypeOrder;
import org.w3c.cci2.StringTypePredicate;

public interface RegistrationResultQuery
    extends AnyTypePredicate
{

    OptionalFeaturePredicate principalName();

    StringTypeOrder orderByPrincipalName();

    StringTypePredicate forAllPrincipalName();

    StringTypePredicate thereExistsPrincipalName();

    ComparableTypePredicate<Integer> status();

    SimpleTypeOrder orderByStatus();

}
