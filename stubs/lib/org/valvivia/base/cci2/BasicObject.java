// Stand-in for the org.valvivia base library (not served by any registry): the root of the model's persistent classes.
package org.valvivia.base.cci2;

/**
 * Basic object.
 */
public interface BasicObject
{

}
