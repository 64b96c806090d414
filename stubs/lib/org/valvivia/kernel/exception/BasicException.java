// Stand-in for the org.valvivia client library (no registry serves it): the client's exception with parameters.
package org.valvivia.kernel.exception;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Raised by the client: getClassName() names where it was raised, getExceptionClass() the class
 * of the exception it wraps (e.g. java.net.ConnectException), and the parameters tell more, e.g.
 * "status" = the HTTP status the server answered with.
 */
public class BasicException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String className;
    private final Map<String, String> parameters;

    public BasicException(String message, Throwable cause, String className, Map<String, String> parameters) {
        super(message, cause);
        this.className = className;
        this.parameters = parameters;
    }

    public String getParameter(String name) {
        return this.parameters.get(name);
    }

    public String getClassName() {
        return this.className;
    }

    public String getExceptionClass() {
        return getCause() == null ? null : getCause().getClass().getName();
    }

    /** This exception and the BasicExceptions among its causes, outermost first. */
    public Iterable<BasicException> getExceptionStack() {
        List<BasicException> stack = new ArrayList<>();
        for (Throwable t = this; t != null; t = t.getCause()) {
            if (t instanceof BasicException) {
                stack.add((BasicException) t);
            }
        }
        return stack;
    }
}
