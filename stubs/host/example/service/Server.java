// Stand-in for the app's server at service.example (the world provides it): the REST service behind the
// org.valvivia client (/mdc2-service/), device setup, JWT migration, media and file downloads, over HTTPS on
// 127.0.0.1:443. Its data starts from data.json beside this file and keeps what the app sends (in memory).
package example.service;

import ch.torsatec.common.mdcinterface.Operation;
import ch.torsatec.common.mdcinterface.PingStatus;
import ch.torsatec.common.mdcinterface.Status;
import ch.torsatec.common.mdcinterface.SyncStatus;
import ch.torsatec.common.mdcinterface.SyncTopic;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves HTTPS requests from a JSON document that is loaded by start and then changed by the
 * requests. handle reads each request, routes it while holding the server's lock and turns any
 * exception into status 500. Setup paths check a password and a one-time code, hand out role
 * tokens, list users and bind a user to a device with a signed token, and that token must be sent
 * as Basic credentials on service paths. Sync feeds are opened, paged by the data's pageSize and
 * closed by feed id. Other paths are served from the downloads map; stop ends the server.
 */
public final class Server {

    private static final String SERVICE = "/mdc2-service/";
    private static final String SETUP = "/amacos-mobilesetup-TORSATEC/";

    private final HttpsServer https;
    private final JSONObject data;
    private final Map<String, String> roleTokens = new HashMap<>();
    private final Map<String, JSONObject> feeds = new HashMap<>();

    private Server(JSONObject data) throws Exception {
        this.data = data;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/host/tls/server.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        this.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        this.https.setHttpsConfigurator(new HttpsConfigurator(tls));
        this.https.createContext("/", this::handle);
    }

    /** Starts a server with the data of data.json; stop it when done. */
    public static Server start() throws Exception {
        Server server = new Server(new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/host/example/service/data.json")), StandardCharsets.UTF_8)));
        server.https.start();
        return server;
    }

    public void stop() {
        this.https.stop(0);
    }

    /** The live data: what the server answers from and what it has kept. */
    public JSONObject data() {
        return this.data;
    }

    /** The one-time code an authenticator app shows for a secret at a time (RFC 6238: 30 s, 6 digits). */
    public static String totp(String secret, long millis) throws Exception {
        byte[] h = hmac("HmacSHA1", secret, ByteBuffer.allocate(8).putLong(millis / 30000).array());
        int o = h[h.length - 1] & 0xf;
        int code = ((h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | h[o + 3] & 0xff) % 1000000;
        return String.format("%06d", code);
    }

    /** A reply: status, content type, body and extra headers. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object json) {
            return new Reply(200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply status(int status) {
            return new Reply(status, "text/plain", new byte[0]);
        }
    }

    private void handle(HttpExchange exchange) {
        try {
            Reply reply;
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                synchronized (this) {
                    reply = route(exchange, body);
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.status(500);
            }
            exchange.getResponseHeaders().add("Content-Type", reply.type);
            reply.headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                exchange.getResponseBody().write(reply.body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private Reply route(HttpExchange exchange, byte[] body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String[] basic = basic(authorization);
        String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        if (path.startsWith(SERVICE)) {
            JSONObject claims = basic == null ? null : verify(basic[1]);
            if (claims == null || user(claims.getString("sub")) == null) {
                return Reply.status(401);
            }
            return service(claims, path.substring(SERVICE.length()), body);
        }
        switch (path) {
            case SETUP + "Login":
                return login(basic, query.get("totp"));
            case SETUP + "UserList":
                return userList(this.roleTokens.get(bearer), query.get("device"));
            case SETUP + "ActivateDevice":
                return activateDevice(this.roleTokens.get(bearer), query.get("loginid"), query.get("device"));
            case "/amacos-download-TORSATEC/migrate":
                return migrate(basic, query.get("device"));
            case "/amacos-download2-TORSATEC/media":
                return media(bearer == null ? null : verify(bearer), query.get("identity"), Long.parseLong(query.get("since")));
            default: // files for download, e.g. the app's release at BuildConfig.UPDATE_URL
                return this.data.getJSONObject("downloads").has(path) ? new Reply(200, "application/vnd.android.package-archive",
                        Base64.getDecoder().decode(this.data.getJSONObject("downloads").getString(path))) : Reply.status(404);
        }
    }

    // ---- setup

    private Reply login(String[] basic, String totp) throws Exception {
        JSONObject user = basic == null ? null : user(basic[0]);
        if (user == null || !user.getString("password").equals(basic[1]) || !user.getBoolean("active")
                || !totpValid(user.getString("totpSecret"), totp)) {
            return Reply.status(401);
        }
        JSONArray roles = new JSONArray();
        JSONArray ids = user.getJSONArray("roles");
        for (int i = 0; i < ids.length(); i++) {
            String token = UUID.randomUUID().toString();
            this.roleTokens.put(token, ids.getString(i));
            roles.put(new JSONObject().put("displayName", find("roles", "id", ids.getString(i)).getString("displayName"))
                    .put("accessToken", token));
        }
        return Reply.json(new JSONArray().put(new JSONObject().put("roles", roles)));
    }

    private Reply userList(String role, String device) throws Exception {
        if (role == null) {
            return Reply.status(401);
        }
        JSONArray users = new JSONArray();
        for (JSONObject user : items("users")) {
            if (user.getBoolean("active") && contains(user.getJSONArray("roles"), role)) {
                String previous = user.isNull("device") ? "free" : user.getString("device").equals(device) ? "same" : "in_use";
                users.put(new JSONObject().put("login", user.getString("login")).put("previousDevice", previous));
            }
        }
        return Reply.json(new JSONArray().put(new JSONObject().put("users", users)));
    }

    private Reply activateDevice(String role, String login, String device) throws Exception {
        if (role == null) {
            return Reply.status(401);
        }
        JSONObject user = user(login);
        if (user == null || !user.getBoolean("active") || !contains(user.getJSONArray("roles"), role)) {
            return Reply.status(403);
        }
        user.put("device", device);
        JSONArray reporttypes = new JSONArray();
        for (JSONObject type : items("contractTypes")) {
            reporttypes.put(new JSONObject().put("name", type.getString("name")).put("id", type.getString("contractTypeId")));
        }
        return Reply.json(new JSONArray().put(new JSONObject().put("reporttypes", reporttypes)
                .put("jwtToken", jwt(login, device))));
    }

    /** An account made before JWT holds the user's password: it gets a token for its device. */
    private Reply migrate(String[] basic, String device) throws Exception {
        JSONObject user = basic == null ? null : user(basic[0]);
        if (user == null || !user.getString("password").equals(basic[1]) || !user.getBoolean("active")) {
            return Reply.status(401);
        }
        user.put("device", device);
        return Reply.json(new JSONArray().put(new JSONObject().put("jwtToken", jwt(user.getString("login"), device))));
    }

    private Reply media(JSONObject claims, String mediaId, long since) throws Exception {
        if (claims == null) {
            return Reply.status(401);
        }
        JSONObject media = find("media", "mediaId", mediaId);
        if (media == null) {
            return Reply.status(404);
        }
        if (time(media.get("modifiedAt")) <= since) {
            return Reply.status(304);
        }
        Reply reply = new Reply(200, media.getString("mimeType"), Base64.getDecoder().decode(media.getString("content")));
        reply.headers.put("Content-Disposition", "attachment; filename=" + media.getString("name"));
        return reply;
    }

    // ---- the REST service

    private Reply service(JSONObject claims, String path, byte[] body) throws Exception {
        JSONObject interfaces = this.data.getJSONObject("interfaces");
        if (interfaces.has(path)) {
            return Reply.json(new JSONObject().put("@type", interfaces.getString(path)));
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0 || !interfaces.has(path.substring(0, slash))) {
            return Reply.status(404);
        }
        JSONObject p = new JSONObject(new String(body, StandardCharsets.UTF_8));
        switch (path.substring(slash + 1)) {
            case "ping":
                return Reply.json(ping(claims, p));
            case "getConfig":
                return Reply.json(new JSONObject().put("status", Status.OK.ordinal()).put("syncTime", now())
                        .put("business", this.data.getJSONObject("business"))
                        .put("contractTypes", this.data.getJSONArray("contractTypes")));
            case "beginUpdate":
                return Reply.json(beginUpdate(p));
            case "getUpdates":
                return Reply.json(getUpdates(p));
            case "endUpdate":
                return Reply.json(endUpdate(p));
            case "createOrder":
                return Reply.json(createOrder(p));
            case "createProduct":
                return Reply.json(createProduct(p));
            case "updateContract":
                return Reply.json(updateContract(p.getJSONObject("contract")));
            case "putMedia":
                JSONObject media = p.getJSONObject("media");
                remove("media", "mediaId", media.getString("mediaId"));
                this.data.getJSONArray("media").put(media.put("contractId", p.getString("contractId")).put("modifiedAt", now()));
                return Reply.json(new JSONObject());
            case "contractComplete":
                JSONObject contract = find("contracts", "contractId", p.getString("contractId"));
                if (contract != null) {
                    contract.put("complete", true).put("completedAt", now());
                }
                return Reply.json(new JSONObject());
            case "submitLocationTrace":
                this.data.getJSONArray("locationTraces").put(new JSONObject().put("deviceId", p.getString("deviceId"))
                        .put("traceFrom", p.get("traceFrom")).put("traceUntil", p.get("traceUntil"))
                        .put("points", new String(Base64.getDecoder().decode(p.getString("data")), StandardCharsets.UTF_8)));
                return Reply.json(new JSONObject());
            default:
                return Reply.status(404);
        }
    }

    /** Keeps what the device reports; REJECTED once its user is off or moved to another device. */
    private JSONObject ping(JSONObject claims, JSONObject p) throws JSONException {
        this.data.getJSONObject("devices").put(p.optString("deviceId", "?"), new JSONObject(p.toString()).put("pingAt", now()));
        JSONObject user = user(claims.getString("sub"));
        PingStatus status = !user.getBoolean("active") || !claims.getString("dev").equals(user.optString("device"))
                || !claims.getString("dev").equals(p.optString("deviceId")) ? PingStatus.REJECTED
                : p.optInt("appVersionCode") < this.data.getInt("latestAppVersionCode") ? PingStatus.OUTDATED
                : PingStatus.OK;
        return new JSONObject().put("status", status.ordinal());
    }

    // ---- feeds: beginUpdate opens one on a topic, getUpdates pages through what changed since the
    // client's last sync (everything when its generation is not the current one), endUpdate tells
    // which of the client's ids are gone and the generation and sync time for next time.

    private static String[] feed(SyncTopic topic) {
        switch (topic) {
            case CONTACTS: return new String[]{"accounts", "accountId"};
            case LOCATIONS: return new String[]{"locations", "ean"};
            case PRODUCT_FILTERS: return new String[]{"productFilters", "id"};
            case PRODUCTS: return new String[]{"products", "productId"};
            case ORDERS: return new String[]{"orders", "orderId"};
            default: return new String[]{"orderGroups", "id"};
        }
    }

    private JSONObject beginUpdate(JSONObject p) throws JSONException {
        for (SyncTopic topic : SyncTopic.values()) {
            if (topic.getCode() == p.getInt("topic")) {
                String feedId = UUID.randomUUID().toString();
                this.feeds.put(feedId, new JSONObject().put("topic", topic.name()).put("begin", now()));
                return new JSONObject().put("status", SyncStatus.OK.ordinal()).put("feedId", feedId);
            }
        }
        return new JSONObject().put("status", SyncStatus.SERVER_ERROR.ordinal());
    }

    private JSONObject getUpdates(JSONObject p) throws JSONException {
        JSONObject feed = this.feeds.get(p.getString("feedId"));
        if (feed == null) {
            return new JSONObject().put("status", SyncStatus.MUST_RESTART.ordinal());
        }
        SyncTopic topic = SyncTopic.valueOf(feed.getString("topic"));
        int generation = this.data.getJSONObject("generations").getInt(topic.name());
        boolean newGeneration = p.getInt("lastGeneration") != generation;
        JSONArray changed = new JSONArray();
        for (JSONObject item : items(feed(topic)[0])) {
            if (newGeneration || time(item.get("modifiedAt")) > p.getLong("lastSyncTime")) {
                changed.put(item);
            }
        }
        int size = this.data.getInt("pageSize");
        int from = p.getInt("sequenceNumber") * size;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(from + size, changed.length()); i++) {
            page.put(changed.get(i));
        }
        boolean more = from + size < changed.length();
        JSONObject result = new JSONObject().put("status", (more ? SyncStatus.OK_WITH_MORE : SyncStatus.OK).ordinal())
                .put("isNewGeneration", newGeneration).put(feed(topic)[0], page);
        return more ? result.put("nextSequenceNumber", p.getInt("sequenceNumber") + 1) : result;
    }

    private JSONObject endUpdate(JSONObject p) throws JSONException {
        JSONObject feed = this.feeds.remove(p.getString("feedId"));
        if (feed == null) {
            return new JSONObject().put("status", SyncStatus.MUST_RESTART.ordinal());
        }
        String[] f = feed(SyncTopic.valueOf(feed.getString("topic")));
        Set<String> current = new HashSet<>();
        for (JSONObject item : items(f[0])) {
            current.add(item.getString(f[1]));
        }
        JSONArray obsolete = new JSONArray();
        JSONArray known = p.optJSONArray("knownIds");
        for (int i = 0; known != null && i < known.length(); i++) {
            if (!current.contains(known.getString(i))) {
                obsolete.put(known.getString(i));
            }
        }
        return new JSONObject().put("status", SyncStatus.OK.ordinal()).put("obsoleteIds", obsolete)
                .put("newGeneration", this.data.getJSONObject("generations").getInt(feed.getString("topic")))
                .put("newSyncTime", feed.getLong("begin"));
    }

    // ---- what the app creates

    /** An order for a report made on the device; it joins the order group of the report's type. */
    private JSONObject createOrder(JSONObject p) throws JSONException {
        JSONObject type = find("contractTypes", "contractTypeId", p.optString("contractTypeId"));
        JSONObject partner = find("accounts", "accountId", p.optString("partnerId"));
        if (type == null || !type.optBoolean("canCreateOrder") || partner == null) {
            return new JSONObject().put("status", Status.REJECTED.ordinal());
        }
        JSONObject order = find("orders", "createdFor", p.getString("contractId"));
        if (order == null) {
            order = new JSONObject().put("orderId", nextId("O-")).put("createdFor", p.getString("contractId"))
                    .put("name", p.optString("name")).put("partnerId", partner.getString("accountId"))
                    .put("partnerName", (partner.getString("name") + " " + partner.optString("firstName")).trim())
                    .put("orderDate", now()).put("customerReference", p.opt("customerReference"))
                    .put("note", p.opt("note")).put("reporterId", p.opt("reporterId"))
                    .put("relatedProductId", p.opt("relatedProductId")).put("positions", new JSONArray())
                    .put("groups", new JSONArray().put(new JSONObject().put("groupId", type.opt("orderGroupId"))
                            .put("sequenceNumber", this.data.getJSONArray("orders").length() + 1)))
                    .put("modifiedAt", now());
            this.data.getJSONArray("orders").put(order);
        }
        return new JSONObject().put("status", Status.OK.ordinal()).put("order", order);
    }

    /** A product (e.g. an animal) first named on the device, classified as its report type's related products. */
    private JSONObject createProduct(JSONObject p) throws JSONException {
        JSONObject type = find("contractTypes", "contractTypeId", p.optString("contractTypeId"));
        if (type == null || !type.optBoolean("canCreateRelatedProduct") || p.optString("name").isEmpty()) {
            return new JSONObject().put("status", Status.REJECTED.ordinal());
        }
        JSONObject owner = find("accounts", "accountId", p.optString("ownerId"));
        JSONObject product = new JSONObject().put("productId", nextId("P-")).put("name", p.getString("name"))
                .put("descriptionInternal", p.opt("descriptionInternal")).put("serialNumber", p.opt("serialNumber"))
                .put("ownerId", p.opt("ownerId")).put("ownerName", owner == null ? null : owner.getString("name"))
                .put("createdFor", p.opt("contractId")).put("productType", 1)
                .put("classificationIds", new JSONArray().put(type.getString("relatedProductClassificationId")))
                .put("modifiedAt", now());
        this.data.getJSONArray("products").put(product);
        return new JSONObject().put("status", Status.OK.ordinal()).put("product", product);
    }

    /** Keeps the report (a DELETE drops it); REJECTED for an unknown report type or product. */
    private JSONObject updateContract(JSONObject contract) throws JSONException {
        boolean known = find("contractTypes", "contractTypeId", contract.optString("typeId")) != null;
        JSONArray positions = contract.optJSONArray("positions");
        for (int i = 0; positions != null && i < positions.length(); i++) {
            known &= find("products", "productId", positions.getJSONObject(i).optString("productId")) != null;
        }
        if (!known) {
            return new JSONObject().put("status", Status.REJECTED.ordinal());
        }
        remove("contracts", "contractId", contract.getString("contractId"));
        if (Operation.values()[contract.getInt("operation")] != Operation.DELETE) {
            this.data.getJSONArray("contracts").put(contract.put("receivedAt", now()));
        }
        return new JSONObject().put("status", Status.OK.ordinal());
    }

    // ---- data

    private Iterable<JSONObject> items(String list) throws JSONException {
        JSONArray array = this.data.getJSONArray(list);
        java.util.List<JSONObject> items = new java.util.ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        for (JSONObject item : items(list)) {
            if (item.has(key) && item.get(key).toString().equals(value)) {
                return item;
            }
        }
        return null;
    }

    private void remove(String list, String key, String value) throws JSONException {
        JSONArray array = this.data.getJSONArray(list);
        for (int i = array.length() - 1; i >= 0; i--) {
            if (array.getJSONObject(i).optString(key).equals(value)) {
                array.remove(i);
            }
        }
    }

    private JSONObject user(String login) throws JSONException {
        return find("users", "login", login);
    }

    private String nextId(String prefix) throws JSONException {
        int id = this.data.getInt("nextId");
        this.data.put("nextId", id + 1);
        return prefix + "S" + id;
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** A time of the data: milliseconds, or an ISO instant as data.json writes them. */
    private static long time(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Instant.parse(value.toString()).toEpochMilli();
    }

    // ---- credentials

    private static String[] basic(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        int i = credentials.indexOf(':');
        return i < 0 ? null : new String[]{credentials.substring(0, i), credentials.substring(i + 1)};
    }

    /** Accepts the code of this 30 s step and of the one before (a code typed just as it changed). */
    private static boolean totpValid(String secret, String code) throws Exception {
        long now = now();
        return code != null && (code.equals(totp(secret, now)) || code.equals(totp(secret, now - 30000)));
    }

    private String jwt(String login, String device) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(new JSONObject().put("sub", login).put("dev", device).put("iat", now() / 1000)
                .toString().getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + b64.encodeToString(hmac("HmacSHA256", this.data.getString("jwtSecret"),
                unsigned.getBytes(StandardCharsets.UTF_8)));
    }

    /** The claims of a token this server signed, else null. */
    private JSONObject verify(String jwt) throws Exception {
        int i = jwt.lastIndexOf('.');
        if (i < 0 || jwt.indexOf('.') == i) {
            return null;
        }
        byte[] signature = hmac("HmacSHA256", this.data.getString("jwtSecret"),
                jwt.substring(0, i).getBytes(StandardCharsets.UTF_8));
        try {
            return MessageDigest.isEqual(signature, Base64.getUrlDecoder().decode(jwt.substring(i + 1)))
                    ? new JSONObject(new String(Base64.getUrlDecoder().decode(jwt.substring(jwt.indexOf('.') + 1, i)),
                    StandardCharsets.UTF_8)) : null;
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private static byte[] hmac(String algorithm, String key, byte[] message) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
        return mac.doFinal(message);
    }
}
