package org.valvivia.security.realm1.cci2;

/**
 * Realm query
 *
 */
public interface RealmQuery extends
	org.valvivia.base.cci2.BasicObjectQuery {

}
