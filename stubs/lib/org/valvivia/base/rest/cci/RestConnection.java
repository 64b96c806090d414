// Stand-in for the org.valvivia client library (no registry serves it): a connection to the REST service.
package org.valvivia.base.rest.cci;

import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionMetaData;
import javax.resource.cci.Interaction;
import javax.resource.cci.LocalTransaction;
import javax.resource.cci.ResultSetInfo;

import org.valvivia.application.rest.http.SimplePort;

public final class RestConnection implements Connection {

    private final SimplePort port;

    public RestConnection(SimplePort port) {
        this.port = port;
    }

    @Override
    public Interaction createInteraction() throws ResourceException {
        return this.port.getInteraction(this);
    }

    @Override
    public LocalTransaction getLocalTransaction() throws ResourceException {
        throw new NotSupportedException("connections take part in no transaction");
    }

    @Override
    public ConnectionMetaData getMetaData() throws ResourceException {
        throw new NotSupportedException("no meta data");
    }

    @Override
    public ResultSetInfo getResultSetInfo() throws ResourceException {
        throw new NotSupportedException("no result sets");
    }

    @Override
    public void close() {
    }
}
