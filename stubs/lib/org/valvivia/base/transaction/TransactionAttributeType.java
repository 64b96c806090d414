// Stand-in for the org.valvivia client library (no registry serves it): how a connection takes part in transactions.
package org.valvivia.base.transaction;

public enum TransactionAttributeType {
    /** The connection never joins a transaction: every interaction is sent at once. */
    NEVER
}
