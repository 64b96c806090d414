// Stand-in for the org.valvivia base library (not served by any registry): supertype of the model's jmi1 objects.
package org.valvivia.base.accessor.jmi.cci;

/**
 * A JMI object of the generated model.
 */
public interface RefObject_1_0
    extends javax.jmi.reflect.RefObject
{

}
