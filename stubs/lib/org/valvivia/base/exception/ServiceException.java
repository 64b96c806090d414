// Stand-in for the org.valvivia client library (no registry serves it): an exception carrying a BasicException.
package org.valvivia.base.exception;

import org.valvivia.kernel.exception.BasicException;

public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(BasicException cause) {
        super(cause);
    }

    @Override
    public BasicException getCause() {
        return (BasicException) super.getCause();
    }
}
