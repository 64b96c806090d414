// Stand-in for the org.valvivia client library (no registry serves it): makes connections through a port.
package org.valvivia.base.rest.spi;

import org.valvivia.application.rest.http.SimplePort;
import org.valvivia.base.rest.cci.RestConnection;
import org.valvivia.base.transaction.TransactionAttributeType;

public final class ConnectionFactoryAdapter {

    private final SimplePort port;

    /**
     * @param supportsLocalTransactionDemarcation whether units of work may be demarcated locally
     * @param transactionAttribute NEVER: interactions are sent at once, outside any transaction
     */
    public ConnectionFactoryAdapter(SimplePort port, boolean supportsLocalTransactionDemarcation,
            TransactionAttributeType transactionAttribute) {
        this.port = port;
    }

    public RestConnection getConnection() {
        return new RestConnection(this.port);
    }
}
