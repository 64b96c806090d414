// Stand-in for the org.valvivia client library (no registry serves it): the unit of work of a persistence manager.
package org.valvivia.base.persistence.cci;

/**
 * The client's connections are made with TransactionAttributeType.NEVER: each operation is sent
 * to the server when it is called, so begin and commit have nothing to hold back or flush.
 */
public final class UnitOfWork {

    public void begin() {
    }

    public void commit() {
    }
}
