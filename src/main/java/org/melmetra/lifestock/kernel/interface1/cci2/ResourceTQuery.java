/*
 * Query over resources. name and resourceId each return a direct StringTypePredicate and a
 * StringTypeOrder.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import org.w3c.cci2.AnyTypePredicate;
import org.w3c.cci2.StringTypeOrder;
import org.w3c.cci2.StringTypePredicate;

public interface ResourceTQuery
    extends AnyTypePredicate
{

    StringTypePredicate name();

    StringTypeOrder orderByName();

    StringTypePredicate resourceId();

    StringTypeOrder orderByResourceId();

}
