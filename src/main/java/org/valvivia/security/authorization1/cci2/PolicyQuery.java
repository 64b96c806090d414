package org.valvivia.security.authorization1.cci2;

import org.valvivia.base.cci2.BasicObjectQuery;
import org.w3c.cci2.OptionalFeaturePredicate;

/**
 * Segment Based Policy.
 *
 */
public interface PolicyQuery
    extends
        BasicObjectQuery,
        org.valvivia.security.realm1.cci2.PolicyQuery
{

    /**
     * Accesses the value of the <code>parent</code> attribute.
     */
    OptionalFeaturePredicate parent(
    );

    /**
     * Universal quantification for the <code>parent</code> attribute.
     */
    PolicyQuery forAllParent(
    );

    /**
     * Existential quantification for the <code>parent</code> attribute.
     */
    PolicyQuery thereExistsParent(
    );

}
