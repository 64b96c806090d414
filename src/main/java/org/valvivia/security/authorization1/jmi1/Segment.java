package org.valvivia.security.authorization1.jmi1;

import java.util.List;

import org.valvivia.security.authorization1.cci2.PolicyQuery;

/**
 * Authorization segment containing policies.
 *
 */
public interface Segment
	extends
		org.valvivia.security.authorization1.cci2.Segment,
		org.valvivia.base.jmi1.Segment
{

    /**
     * Adds an entry to the associated <code>policy</code> container.
     *
     * @param key      the key of the entry
     * @param value    the value to be added
     *
     * @exception javax.jmi.reflect.RefException
     *                 if the collection could not be retrieved
     * @exception javax.jmi.model.DuplicateException
     *                 if the collection contains <code>value</code>
     */
    void addPolicy(
        boolean replace,
        String key,
        org.valvivia.security.authorization1.jmi1.Policy value
        );

    /**
     * Adds an entry to the associated <code>policy</code> container.
     * The entry's key is set to its <code>cci2.Identity</code>.
     *
     * @param value the value to be added
     *
     * @exception javax.jmi.reflect.RefException
     *                 if the collection could not be retrieved
     * @exception javax.jmi.model.DuplicateException
     *                 if the collection contains such entry according to <code>exists()</code>
     */
    void addPolicy(
        org.valvivia.security.authorization1.jmi1.Policy value
        );

    /**
     * Adds an entry to the associated <code>policy</code> container.
     *
     * @param key	the key of the entry
     * @param value the value to be added
     *
     * @exception javax.jmi.reflect.RefException
     *                 if the collection could not be retrieved
     * @exception javax.jmi.model.DuplicateException
     *                 if the collection contains <code>value</code>
     */
    void addPolicy(
        String key,
        org.valvivia.security.authorization1.jmi1.Policy value
        );

    /**
     * Retrieves the <code>policy</code> container.
     *
     * @return the policy container
     *
     * @exception javax.jmi.reflect.RefException
     *                 if the collection could not be retrieved
     */
    <T extends org.valvivia.security.authorization1.jmi1.Policy> List<T> getPolicy(
        PolicyQuery query
        );

    /**
     * Retrieves the associated element with the given key.
     *
     * @param key  the key to be looked up
     *
     * @return the associated value
     *
     * @exception javax.jmi.reflect.RefException
     *                 if the collection could not be retrieved
     */
    org.valvivia.security.authorization1.jmi1.Policy getPolicy(
        String key
        );

    /**
     * Retrieves the associated element with the given key.
     *
     * @param mandatory flag to control whether a <code>null</code> value will be accepted
     * @param key  the key to be looked up
     *
     * @return the associated value
     *
     * @exception javax.jmi.reflect.RefException
     *                 if the collection could not be retrieved
     * @exception javax.jmi.model.ObjectNotFoundException
     *                 if <code>mandatory</code> and no object was found
     */
    org.valvivia.security.authorization1.jmi1.Policy getPolicy(
        boolean mandatory,
        String key
        );

}
