// Stand-in for the org.valvivia client library (no registry serves it): where and as whom a port talks HTTP.
package org.valvivia.application.rest.http;

public interface HttpContext {

    String getConnectionURL();

    String getUserName();

    String getPassword();

    String getMimeType();
}
