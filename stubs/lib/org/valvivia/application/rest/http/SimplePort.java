// Stand-in for the org.valvivia client library (no registry serves it): the HTTP port of the REST client.
package org.valvivia.application.rest.http;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.IndexedRecord;
import javax.resource.cci.Interaction;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.MappedRecord;
import javax.resource.cci.Record;
import javax.resource.cci.ResourceWarning;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.valvivia.base.resource.Records;
import org.valvivia.base.resource.spi.RestInteractionSpec;
import org.valvivia.base.rest.cci.RestConnection;
import org.valvivia.kernel.exception.BasicException;

/**
 * Sends records to the server as JSON over HTTP(S), authenticated with Basic user name and
 * password: maps become objects, lists arrays, dates milliseconds, byte arrays Base64 strings.
 */
public class SimplePort implements HttpContext {

    private String mimeType;
    private String userName;
    private String password;
    private String connectionURL;

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setConnectionURL(String connectionURL) {
        this.connectionURL = connectionURL;
    }

    @Override
    public String getMimeType() {
        return this.mimeType;
    }

    @Override
    public String getUserName() {
        return this.userName;
    }

    @Override
    public String getPassword() {
        return this.password;
    }

    @Override
    public String getConnectionURL() {
        return this.connectionURL;
    }

    public Interaction getInteraction(RestConnection connection) throws ResourceException {
        return new SimpleInteraction(connection, this, newCookieHandler());
    }

    /** Each interaction keeps the cookies the server sets (e.g. its session) for its own requests. */
    public CookieHandler newCookieHandler() {
        return new CookieManager();
    }

    public class SimpleInteraction implements Interaction {

        private final RestConnection connection;
        private final HttpContext context;
        private final CookieHandler cookieHandler;

        public SimpleInteraction(RestConnection connection, HttpContext context, CookieHandler cookieHandler)
                throws ResourceException {
            this.connection = connection;
            this.context = context;
            this.cookieHandler = cookieHandler;
        }

        protected HttpURLConnection newConnection(URL url, RestInteractionSpec ispec) throws ResourceException {
            try {
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setRequestMethod(ispec.verb);
                String credentials = this.context.getUserName() + ":" + this.context.getPassword();
                urlc.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                urlc.setRequestProperty("Accept", this.context.getMimeType());
                urlc.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                for (Map.Entry<String, List<String>> e : this.cookieHandler
                        .get(url.toURI(), Collections.<String, List<String>>emptyMap()).entrySet()) {
                    for (String value : e.getValue()) {
                        urlc.addRequestProperty(e.getKey(), value);
                    }
                }
                return urlc;
            } catch (IOException | URISyntaxException e) {
                throw new ResourceException(failure(e, null));
            }
        }

        @Override
        public Record execute(InteractionSpec ispec, Record input) throws ResourceException {
            RestInteractionSpec spec = (RestInteractionSpec) ispec;
            try {
                URL url = new URL(this.context.getConnectionURL() + spec.path);
                HttpURLConnection urlc = newConnection(url, spec);
                if (input != null) {
                    urlc.setDoOutput(true);
                    try (OutputStream out = urlc.getOutputStream()) {
                        out.write(toJson(input).toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int status = urlc.getResponseCode();
                this.cookieHandler.put(url.toURI(), urlc.getHeaderFields());
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new ResourceException(failure(null, Integer.toString(status)));
                }
                try (InputStream in = urlc.getInputStream()) {
                    String body = new String(readAll(in), StandardCharsets.UTF_8);
                    return (Record) fromJson(new JSONTokener(body).nextValue());
                }
            } catch (IOException | URISyntaxException | JSONException e) {
                throw new ResourceException(failure(e, null));
            }
        }

        @Override
        public boolean execute(InteractionSpec ispec, Record input, Record output) throws ResourceException {
            ((MappedRecord) output).putAll((MappedRecord) execute(ispec, input));
            return true;
        }

        @Override
        public Connection getConnection() {
            return this.connection;
        }

        @Override
        public ResourceWarning getWarnings() {
            return null;
        }

        @Override
        public void clearWarnings() {
        }

        @Override
        public void close() {
        }

        private BasicException failure(Throwable cause, String status) {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("url", this.context.getConnectionURL());
            if (status != null) {
                parameters.put("status", status);
            }
            return new BasicException(status != null ? "HTTP status " + status : String.valueOf(cause),
                    cause, SimpleInteraction.class.getName(), parameters);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Object toJson(Object value) throws JSONException {
        if (value instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (e.getValue() != null) {
                    o.put((String) e.getKey(), toJson(e.getValue()));
                }
            }
            return o;
        } else if (value instanceof List) {
            JSONArray a = new JSONArray();
            for (Object e : (List<?>) value) {
                a.put(toJson(e));
            }
            return a;
        } else if (value instanceof Date) {
            return ((Date) value).getTime();
        } else if (value instanceof byte[]) {
            return Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    static Object fromJson(Object json) throws JSONException, ResourceException {
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            MappedRecord record = Records.getRecordFactory().createMappedRecord(o.optString("@type", null));
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                record.put(key, fromJson(o.get(key)));
            }
            return record;
        } else if (json instanceof JSONArray) {
            JSONArray a = (JSONArray) json;
            IndexedRecord record = Records.getRecordFactory().createIndexedRecord("list");
            for (int i = 0; i < a.length(); i++) {
                record.add(fromJson(a.get(i)));
            }
            return record;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
