// Stand-in for the org.valvivia base library (not served by any registry): the JMI view of Void.
package org.valvivia.base.jmi1;

/**
 * Void structure, the result of an operation without a result.
 */
public interface Void
    extends org.valvivia.base.accessor.jmi.cci.RefStruct_1_0, org.valvivia.base.cci2.Void
{

}
