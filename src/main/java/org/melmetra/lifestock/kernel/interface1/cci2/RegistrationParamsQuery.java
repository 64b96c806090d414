/*
 * Builds queries over registration parameters. Seven features (alias, business, city, email,
 * street, streetNumber and zip) expose an OptionalFeaturePredicate, an ordering, and forAll and
 * thereExists string predicates. firstName, gender, lastName, phoneNumber and userIdToken instead
 * return a StringTypePredicate directly, with an ordering.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import org.w3c.cci2.AnyTypePredicate;
import org.w3c.cci2.ComparableTypePredicate;
import org.w3c.cci2.OptionalFeaturePredicate;
import org.w3c.cci2.SimpleTypeOrder;
import org.w3c.cci2.StringTypeOrder;
import org.w3c.cci2.StringTypePredicate;

public interface RegistrationParamsQuery
    extends AnyTypePredicate
{

    OptionalFeaturePredicate alias();

    StringTypeOrder orderByAlias();

    StringTypePredicate forAllAlias();

    StringTypePredicate thereExistsAlias();

    OptionalFeaturePredicate business();

    StringTypeOrder orderByBusiness();

    StringTypePredicate forAllBusiness();

    StringTypePredicate thereExistsBusiness();

    OptionalFeaturePredicate city();

    StringTypeOrder orderByCity();

    StringTypePredicate forAllCity();

    StringTypePredicate thereExistsCity();

    OptionalFeaturePredicate email();

    StringTypeOrder orderByEmail();

    StringTypePredicate forAllEmail();

    StringTypePredicate thereExistsEmail();

    /**
     * firstName and the string features after it, up to userIdToken, have no presence predicate.
     * Conditions apply straight to the value.
     */
    StringTypePredicate firstName();

    StringTypeOrder orderByFirstName();

    StringTypePredicate gender();

    StringTypeOrder orderByGender();

    StringTypePredicate lastName();

    StringTypeOrder orderByLastName();

    StringTypePredicate phoneNumber();

    StringTypeOrder orderByPhoneNumber();

    /**
     * service is the only non-string feature here. It compares through
     * ComparableTypePredicate<Integer> and is ordered by SimpleTypeOrder rather than
     * StringTypeOrder.
     */
    ComparableTypePredicate<Integer> service();

    SimpleTypeOrder orderByService();

    OptionalFeaturePredicate street();

    StringTypeOrder orderByStreet();

    StringTypePredicate forAllStreet();

    StringTypePredicate thereExistsStreet();

    OptionalFeaturePredicate streetNumber();

    StringTypeOrder orderByStreetNumber();

    StringTypePredicate forAllStreetNumber();

    StringTypePredicate thereExistsStreetNumber();

    StringTypePredicate userIdToken();

    StringTypeOrder orderByUserIdToken();

    OptionalFeaturePredicate zip();

    StringTypeOrder orderByZip();

    StringTypePredicate forAllZip();

    StringTypePredicate thereExistsZip();

}
