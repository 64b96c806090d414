/*
 * Authentication segment view that owns two containers, authenticationContext and credential, and
 * gives each the same six operations: three add overloads, a query-based list getter and two keyed
 * lookups. The queries for the list getters come from Authentication1Package's
 * createAuthenticationContextQuery and createCredentialQuery. The credential container takes any
 * Credential subtype shown here, so ChallengeResponse, Passcode, SendPasscode and Password objects
 * are all added and looked up through the same String keys. Only the first add overload takes the
 * replace flag. The single-argument overloads take the key from the value's identity rather than
 * from the caller.
 */
package org.valvivia.security.authentication1.jmi1;

import java.util.List;

import org.valvivia.security.authentication1.cci2.AuthenticationContextQuery;
import org.valvivia.security.authentication1.cci2.CredentialQuery;

/**
 * Extends both this package's cci2 Segment and the base jmi1 Segment, so it also exposes whatever
 * those declare. The list getters are generic in T, which the caller picks at the call site, for
 * example List<Password> from getCredential(query). Generics are erased, so nothing in the
 * signature checks that the returned elements are of that subtype, and the query has to select
 * them. The two keyed lookups differ only in the mandatory flag, which chooses between accepting a
 * null result and getting ObjectNotFoundException when the key has no entry.
 */
public interface Segment 
	extends
		org.valvivia.security.authentication1.cci2.Segment,
		org.valvivia.base.jmi1.Segment
{

    /**
     * Adds an entry to the associated <code>authenticationContext</code> container.
     *
     * @param key      the key of the entry
     * @param value    the value to be added
     *
     * @exception javax.jmi.reflect.RefException
     *                 if the collection could not be retrieved
     * @exception javax.jmi.model.DuplicateException
     *                 if the collection contains <code>value</code>
     */
    void addAuthenticationContext(
        boolean replace,
        String key,
        org.valvivia.security.authentication1.jmi1.AuthenticationContext value
        );

    /**
     * Adds an entry to the associated <code>authenticationContext</code> container.
     * The entry's key is set to its <code>cci2.Identity</code>.
     *
     * @param value    the value to be added
     *
     * @exception javax.jmi.reflect.RefException
     *                 if the collection could not be retrieved
     * @exception javax.jmi.model.DuplicateException
     *                 if the collection contains such entry according to <code>exists()</code>
     */
    void addAuthenticationContext(
        org.valvivia.security.authentication1.jmi1.AuthenticationContext value
        );

    /**
     * Adds an entry to the associated <code>authenticationContext</code> container.
     *
     * @param key	the key of the entry
     * @param value the value to be added
     *
     * @exception javax.jmi.reflect.RefException
     *                 if the collection could not be retrieved
     * @exception javax.jmi.model.DuplicateException
     *                 if the collection contains <code>value</code>
     */
    void addAuthenticationContext(
        String key,
        org.valvivia.security.authentication1.jmi1.AuthenticationContext value
        );

    /**
     * Retrieves the <code>authenticationContext</code> container.
     *
     * @return the authenticationContext container
     *
     * @exception javax.jmi.reflect.RefException
     *                 if the collection could not be retrieved
     */
    <T extends org.valvivia.security.authentication1.jmi1.AuthenticationContext> List<T> getAuthenticationContext(
        AuthenticationContextQuery query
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
    org.valvivia.security.authentication1.jmi1.AuthenticationContext getAuthenticationContext(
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
    org.valvivia.security.authentication1.jmi1.AuthenticationContext getAuthenticationContext(
        boolean mandatory,
        String key
        );

    /**
     * Adds an entry to the associated <code>credential</code> container.
     *
     * @param key      the key of the entry
     * @param value    the value to be added
     *
     * @exception javax.jmi.reflect.RefException
     *                 if the collection could not be retrieved
     * @exception javax.jmi.model.DuplicateException
     *                 if the collection contains <code>value</code>
     */
    void addCredential(
        boolean replace,
        String key,
        org.valvivia.security.authentication1.jmi1.Credential value
        );

    /**
     * Adds an entry to the associated <code>credential</code> container.
     * The entry's key is set to its <code>cci2.Identity</code>.
     *
     * @param value    the value to be added
     *
     * @exception javax.jmi.reflect.RefException
     *                 if the collection could not be retrieved
     * @exception javax.jmi.model.DuplicateException
     *                 if the collection contains such entry according to <code>exists()</code>
     */
    void addCredential(
        org.valvivia.security.authentication1.jmi1.Credential value
        );

    /**
     * Adds an entry to the associated <code>credential</code> container.
     *
     * @param key	the key of the entry
     * @param value the value to be added
     *
     * @exception javax.jmi.reflect.RefException
     *                 if the collection could not be retrieved
     * @exception javax.jmi.model.DuplicateException
     *                 if the collection contains <code>value</code>
     */
    void addCredential(
        String key,
        org.valvivia.security.authentication1.jmi1.Credential value
        );

    /**
     * Retrieves the <code>credential</code> container.
     *
     * @return the credential container
     *
     * @exception javax.jmi.reflect.RefException
     *                 if the collection could not be retrieved
     */
    <T extends org.valvivia.security.authentication1.jmi1.Credential> List<T> getCredential(
        CredentialQuery query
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
    org.valvivia.security.authentication1.jmi1.Credential getCredential(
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
    org.valvivia.security.authentication1.jmi1.Credential getCredential(
        boolean mandatory,
        String key
        );

}
