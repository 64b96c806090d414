// Stand-in for the org.valvivia base library (not served by any registry): the query of BasicObject.
package org.valvivia.base.cci2;

/**
 * Query predicates and orders for basic objects.
 */
public interface BasicObjectQuery
    extends org.w3c.cci2.AnyTypePredicate
{

}
