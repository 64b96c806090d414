/*
 * Filter and sort conditions over PingResult. The primitive int status takes an Integer comparison
 * predicate directly, with no presence check or quantifiers.
 */
package org.melmetra.lifestock.kernel.interface1.cci2;

import org.w3c.cci2.AnyTypePredicate;
import org.w3c.cci2.ComparableTypePredicate;
import org.w3c.cci2.SimpleTypeOrder;

public interface PingResultQuery
    extends AnyTypePredicate {
    

    public ComparableTypePredicate<Integer> status();
    public SimpleTypeOrder orderByStatus();

}
