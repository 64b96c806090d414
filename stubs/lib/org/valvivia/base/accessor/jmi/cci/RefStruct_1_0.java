// Stand-in for the org.valvivia base library (not served by any registry): supertype of the model's jmi1 structures.
package org.valvivia.base.accessor.jmi.cci;

/**
 * A JMI structure of the generated model.
 */
public interface RefStruct_1_0
    extends javax.jmi.reflect.RefStruct
{

}
