// Stand-in for the org.valvivia client library (no registry serves it): what one REST interaction does.
package org.valvivia.base.resource.spi;

import javax.resource.cci.InteractionSpec;

public final class RestInteractionSpec implements InteractionSpec {

    private static final long serialVersionUID = 1L;

    /** HTTP method: GET reads an object, POST invokes an operation. */
    public final String verb;
    /** The resource, relative to the connection URL. */
    public final String path;

    public RestInteractionSpec(String verb, String path) {
        this.verb = verb;
        this.path = path;
    }
}
