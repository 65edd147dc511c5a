/*
 * Stand-in for the servers the app talks to, one HTTPS server on 127.0.0.1:443 (stubs/hosts points
 * the app's host names here; the build makes its key pair and the trust store):
 * - SNDS, the social network data service: POST /snds/ dispatched on x-amz-target
 *   (getServiceEndpoint, getConnectionStatus, publishSocialNetworkData, getSocialNetworkData), and
 *   the media streams PUT /snds/networks/{facebook,weibo}/stream;
 * - KCW's reader share, POST /social_post (a form);
 * - the Goodreads profile service, GET /kca/profile:goodreads/<id>.
 * It keeps a link table per network, refuses posts to an unlinked network and posts identical to
 * an earlier one, stores every request so that a test or a run can read it back, and serves places
 * and albums from data.json beside it.
 *
 * Its state is made of JDK types only and kept under a system property, so that Robolectric
 * sandboxes, each with its own class loader, share the one server of the JVM.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one HTTPS server per JVM that records each request and answers SNDS operations, stream
 * uploads, share forms and Goodreads profiles from an in-memory link table and the data file,
 * refusing with JSON error bodies. start must run before reset, setLinked or received, which read
 * the state map through the system property and fail while it is unset. Post ids, Twitter screen
 * names and Weibo user ids are fixed values taken from a counter and the data file.
 */
public final class StandInServer {
    /** Path of the server's key store (PKCS12, password "changeit"), made by the build. */
    public static final String KEYSTORE_PROPERTY = "standin.keystore";
    /** Path of the places and albums file; by default stubs/standin/data.json. */
    public static final String DATA_PROPERTY = "standin.data";

    private static final String STATE_PROPERTY = "standin.server.state";
    private static final String PASSWORD = "changeit";
    private static final String COMMON = "com.amazon.identity.socialnetwork.common#";

    private StandInServer() {
    }

    /** Starts the server of this JVM, or does nothing when it already runs. */
    public static void start() throws Exception {
        // Locking the JVM-wide Properties object makes concurrent starts from different class
        // loaders share one state; the state is published only after server.start, so a failed
        // start leaves none.
        synchronized (System.getProperties()) {
            if (state() != null) {
                return;
            }
            final Map<String, Object> state = new ConcurrentHashMap<String, Object>();
            state.put("received", new CopyOnWriteArrayList<Map<String, Object>>());
            state.put("links", new ConcurrentHashMap<String, Boolean>());
            state.put("published", new ConcurrentHashMap<String, String>());
            // Post ids count up from here, so the first post gets 1001, for example Facebook id
            // 100001_1001.
            state.put("nextId", new AtomicLong(1000));
            load(state);

            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty(KEYSTORE_PROPERTY))) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD.toCharArray());
            final SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), null, null);

            final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", exchange -> handle(state, exchange));
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                final Thread thread = new Thread(runnable, "stand-in server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            System.getProperties().put(STATE_PROPERTY, state);
        }
    }

    /** Forgets every request and post and restores the links of the data file. */
    public static void reset() throws IOException {
        final Map<String, Object> state = state();
        received(state).clear();
        published(state).clear();
        load(state);
    }

    /** Links or unlinks a network: facebook, twitter, weibo, or goodreads:facebook / goodreads:twitter. */
    public static void setLinked(final String network, final boolean linked) {
        links(state()).put(network, linked);
    }

    /**
     * The requests of one operation (getServiceEndpoint, getConnectionStatus,
     * publishSocialNetworkData, getSocialNetworkData, stream, social_post, goodreadsProfile),
     * oldest first. Each is a map with, as they apply, "network", "body" (the JSON text), "query"
     * and "form" (maps), "bytes" (an upload), "authorization" and "status" (the HTTP status
     * answered).
     */
    public static List<Map<String, Object>> received(final String operation) {
        final List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> request : received(state())) {
            if (operation.equals(request.get("operation"))) {
                found.add(request);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> state() {
        return (Map<String, Object>) System.getProperties().get(STATE_PROPERTY);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> received(final Map<String, Object> state) {
        return (List<Map<String, Object>>) state.get("received");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Boolean> links(final Map<String, Object> state) {
        return (Map<String, Boolean>) state.get("links");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> published(final Map<String, Object> state) {
        return (Map<String, String>) state.get("published");
    }

    private static void load(final Map<String, Object> state) throws IOException {
        final String data = new String(Files.readAllBytes(Paths.get(
                System.getProperty(DATA_PROPERTY, "stubs/standin/data.json"))), StandardCharsets.UTF_8);
        state.put("data", data);
        final Map<String, Boolean> links = links(state);
        links.clear();
        try {
            final JSONObject initialLinks = new JSONObject(data).getJSONObject("links");
            for (String network : keys(initialLinks)) {
                links.put(network, initialLinks.getBoolean(network));
            }
        } catch (JSONException e) {
            throw new IOException("Bad stand-in data file", e);
        }
    }

    private static void handle(final Map<String, Object> state, final HttpExchange exchange) throws IOException {
        final Map<String, Object> request = new LinkedHashMap<String, Object>();
        final String path = exchange.getRequestURI().getPath();
        request.put("path", path);
        request.put("authorization", exchange.getRequestHeaders().getFirst("Authorization"));
        final byte[] body = readAll(exchange.getRequestBody());
        int status;
        String answer;
        try {
            if (path.startsWith("/snds/networks/") && path.endsWith("/stream")) {
                request.put("operation", "stream");
                answer = stream(state, exchange, request, body);
            } else if (path.startsWith("/snds")) {
                answer = snds(state, exchange, request, new String(body, StandardCharsets.UTF_8));
            } else if (path.equals("/social_post")) {
                request.put("operation", "social_post");
                request.put("form", parseForm(new String(body, StandardCharsets.UTF_8)));
                // A share form is only recorded; any form gets 200 with an empty body, sent with
                // length -1.
                answer = "";
            } else if (path.startsWith("/kca/profile:goodreads/")) {
                request.put("operation", "goodreadsProfile");
                answer = goodreadsProfile(state, path.substring(path.lastIndexOf('/') + 1));
            } else {
                throw new Refusal(404, error("ResourceNotFoundException", "No resource at " + path, null));
            }
            status = 200;
        } catch (Refusal refusal) {
            status = refusal.mStatus;
            answer = refusal.getMessage();
        } catch (JSONException e) {
            status = 400;
            answer = error("InvalidInputException", e.getMessage(), null);
        }
        request.put("status", status);
        received(state).add(request);

        final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String snds(final Map<String, Object> state, final HttpExchange exchange,
            final Map<String, Object> request, final String body) throws JSONException, Refusal {
        final String target = String.valueOf(exchange.getRequestHeaders().getFirst("x-amz-target"));
        final String operation = target.substring(target.lastIndexOf('.') + 1);
        request.put("operation", operation);
        request.put("body", body);
        final JSONObject json = new JSONObject(body);
        if (operation.equals("getServiceEndpoint")) {
            final String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            return new JSONObject().put("endpoint", "https://" + host + "/snds/").toString();
        }

        final String network = network(json.getJSONObject("context"));
        request.put("network", network);
        // A network absent from the table counts as unlinked.
        final boolean linked = Boolean.TRUE.equals(links(state).get(network));
        if (operation.equals("getConnectionStatus")) {
            return new JSONObject().put("isConnected", linked).put("optIn", linked).toString();
        }
        if (!linked) {
            throw new Refusal(400, error("NotConnectedException", network + " is not linked", null));
        }
        final JSONObject snRequest = json.getJSONObject("snRequest");
        if (operation.equals("getSocialNetworkData")) {
            return graphGet(state, snRequest.getString("path"), snRequest.optJSONObject("parameters"));
        }
        if (operation.equals("publishSocialNetworkData")) {
            // Duplicate detection keys on the network plus the whole snRequest JSON text, so
            // repeating the same path and parameters is refused until reset; any changed field
            // makes a new post.
            final String earlier = published(state).putIfAbsent(network + " " + snRequest, "posted");
            if (earlier != null) {
                throw duplicate(network);
            }
            return posted(state, network, snRequest.optJSONObject("parameters"));
        }
        throw new Refusal(400, error("InvalidInputException", "Unknown operation " + target, null));
    }

    private static String stream(final Map<String, Object> state, final HttpExchange exchange,
            final Map<String, Object> request, final byte[] body) throws JSONException, Refusal {
        final String path = exchange.getRequestURI().getPath();
        // The network is the segment between the prefix and /stream, for example facebook for
        // /snds/networks/facebook/stream; the upload is stored unchecked and each query value
        // becomes a post parameter.
        final String network = path.substring("/snds/networks/".length(), path.length() - "/stream".length());
        final Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        request.put("network", network);
        request.put("query", query);
        request.put("bytes", body);
        request.put("token", exchange.getRequestHeaders().getFirst("x-amz-access-token"));
        if (!Boolean.TRUE.equals(links(state).get(network))) {
            throw new Refusal(400, error("NotConnectedException", network + " is not linked", null));
        }
        final JSONObject parameters = new JSONObject();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            parameters.put(entry.getKey(), entry.getValue());
        }
        return posted(state, network, parameters);
    }

    /** Answers a new post the way each network's answer reaches the app through SNDS. */
    private static String posted(final Map<String, Object> state, final String network,
            final JSONObject parameters) throws JSONException {
        final long id = ((AtomicLong) state.get("nextId")).incrementAndGet();
        final JSONObject data = new JSONObject(String.valueOf(state.get("data")));
        final JSONObject output = new JSONObject();
        // Any network other than facebook and twitter gets the Weibo-shaped answer.
        if (network.equals("facebook")) {
            output.put("id", "100001_" + id);
        } else if (network.equals("twitter")) {
            output.put("data", new JSONObject().put("id_str", String.valueOf(id))
                    .put("text", parameters == null ? null : parameters.optString("status"))
                    .put("user", new JSONObject().put("screen_name", data.getString("twitterScreenName")))
                    .toString());
        } else {
            output.put("data", new JSONObject().put("idstr", String.valueOf(id))
                    .put("text", parameters == null ? null : parameters.optString("status"))
                    .put("user", new JSONObject().put("idstr", data.getString("weiboUserId")))
                    .toString());
        }
        return new JSONObject().put("output", output).toString();
    }

    private static Refusal duplicate(final String network) {
        if (network.equals("facebook")) {
            return new Refusal(400, error("SocialNetworkErrorException", "Duplicate status message", "506"));
        } else if (network.equals("twitter")) {
            return new Refusal(400, error("SocialNetworkErrorException", "Status is a duplicate.", "187"));
        }
        return new Refusal(400, error("SocialNetworkErrorException", "repeat content!", "20019"));
    }

    /** Facebook graph GET: places near a center or by name, and the user's albums. */
    private static String graphGet(final Map<String, Object> state, final String path,
            final JSONObject parameters) throws JSONException, Refusal {
        final JSONObject data = new JSONObject(String.valueOf(state.get("data")));
        final JSONArray found = new JSONArray();
        if (path.equals("me/albums")) {
            final JSONArray albums = data.getJSONArray("albums");
            for (int i = 0; i < albums.length(); i++) {
                found.put(albums.getJSONObject(i));
            }
        } else if (path.equals("search") && parameters != null && "place".equals(parameters.optString("type"))) {
            final String query = parameters.optString("q").toLowerCase();
            final String center = parameters.optString("center");
            final double distance = parameters.optDouble("distance", Double.NaN);
            final JSONArray places = data.getJSONArray("places");
            for (int i = 0; i < places.length(); i++) {
                final JSONObject place = places.getJSONObject(i);
                if (!place.getString("name").toLowerCase().contains(query)) {
                    continue;
                }
                // Distance filtering applies only when both center and distance are given;
                // otherwise only the name match applies, and an empty q matches every place.
                if (!center.isEmpty() && !Double.isNaN(distance)) {
                    final String[] latLon = center.split(",");
                    if (meters(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]),
                            place.getDouble("latitude"), place.getDouble("longitude")) > distance) {
                        continue;
                    }
                }
                found.put(new JSONObject().put("id", place.getString("id")).put("name", place.getString("name"))
                        .put("location", new JSONObject().put("latitude", place.getDouble("latitude"))
                                .put("longitude", place.getDouble("longitude"))));
            }
        } else {
            throw new Refusal(400, error("InvalidInputException", "Unsupported graph path " + path, null));
        }
        final String response = new JSONObject().put("data", found).toString();
        return new JSONObject().put("data", new JSONObject().put("response", response)).toString();
    }

    private static String goodreadsProfile(final Map<String, Object> state, final String profileId)
            throws JSONException {
        final JSONArray networks = new JSONArray();
        for (Map.Entry<String, Boolean> link : links(state).entrySet()) {
            // Only goodreads: entries set true are listed, and the requested profile id is echoed
            // without lookup.
            if (link.getKey().startsWith("goodreads:") && link.getValue()) {
                networks.put(link.getKey().substring("goodreads:".length()));
            }
        }
        return new JSONObject().put("id", profileId).put("social_networks", networks).toString();
    }

    private static String network(final JSONObject context) throws Refusal {
        final String type = context.optString("__type");
        if (type.endsWith("#FacebookFederationContext")) {
            return "facebook";
        } else if (type.endsWith("#TwitterFederationContext")) {
            return "twitter";
        } else if (type.endsWith("#SinaWeiboFederationContext")) {
            return "weibo";
        }
        throw new Refusal(400, error("InvalidInputException", "Unknown context " + type, null));
    }

    private static String error(final String exception, final String message, final String networkCode) {
        try {
            final JSONObject error = new JSONObject().put("__type", COMMON + exception).put("message", message);
            if (networkCode != null) {
                error.put("socialNetworkErrorCode", networkCode);
            }
            return error.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Great-circle distance in meters. */
    private static double meters(final double lat1, final double lon1, final double lat2, final double lon2) {
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLon = Math.toRadians(lon2 - lon1);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine on a sphere of radius 6371000 m; two points one degree of latitude apart give
        // about 111195 m.
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> parseForm(final String form) {
        final Map<String, String> values = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                final int equals = pair.indexOf('=');
                final String key = equals < 0 ? pair : pair.substring(0, equals);
                final String value = equals < 0 ? "" : pair.substring(equals + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static List<String> keys(final JSONObject object) {
        final List<String> keys = new ArrayList<String>();
        final java.util.Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        return keys;
    }

    private static byte[] readAll(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** A request the server refuses, with the status and error body to answer. */
    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        private final int mStatus;

        Refusal(final int status, final String body) {
            super(body);
            mStatus = status;
        }
    }
}
