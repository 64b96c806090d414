/*
 * Extends the base segment query with predicates over the multivalued externalInterface feature,
 * which nest into ExternalInterfaceQuery.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import org.w3c.cci2.MultivaluedFeaturePredicate;

public interface SegmentQuery
    extends org.valvivia.base.cci2.SegmentQuery
{

    MultivaluedFeaturePredicate externalInterface();

    ExternalInterfaceQuery forAllExternalInterface();

    ExternalInterfaceQuery thereExistsExternalInterface();

}
