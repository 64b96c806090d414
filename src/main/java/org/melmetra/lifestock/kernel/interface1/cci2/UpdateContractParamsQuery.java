/*
 * Query over contract update arguments, which nests into ContractTQuery.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import org.w3c.cci2.AnyTypePredicate;

public interface UpdateContractParamsQuery
    extends AnyTypePredicate
{

    ContractTQuery contract();

}
