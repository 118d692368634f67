// Stand-in for the app's backend (web service, coordinate server and BI server, which the app
// reaches on one base URL). The real servers can't be had here: this is a small working server
// on the JDK's com.sun.net.httpserver that keeps its state in memory (users, families, passwords,
// avatars, sessions) and answers the JSON the app reads, computed from that state. It listens on
// 127.0.0.1 at the port of main_ws_url.properties; tests and the start command run it in-process.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.android.vending.billing.PlayBillingStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

public class BackendServer {
    /** One account: a parent ("mama"), a guardian (also "mama", of another parent's family) or a child ("cub"). */
    public static class User {
        public final int id;
        public final String role;
        public String name, phone, email, password, color = "", dob = "";
        /** The parent whose family this user belongs to (herself for a parent). */
        public int familyId;
        public boolean trackingEnabled;
        public byte[] avatar;
        public String deviceToken = "";
        public int locationPermission;

        User(int id, String role) {
            this.id = id;
            this.role = role;
        }

        boolean isCub() {
            return "cub".equals(role);
        }
    }

    /** What a request handler gives back: a status code, a content type and a body. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;
        String location;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    static class Request {
        final String method, path;
        final Map<String, List<String>> query;
        final byte[] body;
        final String contentType;
        final User user;
        String authorization;

        Request(String method, String path, Map<String, List<String>> query, byte[] body, String contentType, User user) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.contentType = contentType;
            this.user = user;
        }

        JSONObject json() throws JSONException {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return new JSONObject(text.isEmpty() ? "{}" : text);
        }

        String param(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    private static BackendServer running;

    private final HttpServer http;
    public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final List<JSONObject> sessions = new ArrayList<JSONObject>();
    /** Every alert of every family, oldest first; each carries its familyId. */
    final List<JSONObject> alerts = new ArrayList<JSONObject>();
    /** Uploaded pictures by name. */
    public final Map<String, byte[]> media = new LinkedHashMap<String, byte[]>();
    /** Each user's fixes, oldest first. */
    final Map<Integer, List<JSONObject>> fixes = new LinkedHashMap<Integer, List<JSONObject>>();
    /** Per user, per service ("facebook", "twitter", "instagram", "tumblr", "teamsnap"): the stored credentials. */
    public final Map<Integer, Map<String, JSONObject>> credentials = new LinkedHashMap<Integer, Map<String, JSONObject>>();
    /** Per user: the app ratings given ("Not Now", "Canceled", "1".."5"). */
    public final Map<Integer, List<String>> ratings = new LinkedHashMap<Integer, List<String>>();
    /** Per parent: the date (epoch ms) her subscription is paid through. */
    final Map<Integer, Long> paidThrough = new LinkedHashMap<Integer, Long>();
    /** Purchase tokens already granted. */
    final Set<String> grantedPurchases = new HashSet<String>();
    /** Per child: the safe and restricted places ("type" SAFE_PLACE or RESTRICTED_PLACE, with their fields). */
    final Map<Integer, List<JSONObject>> placeAssignments = new LinkedHashMap<Integer, List<JSONObject>>();
    /** Per child, per type (DRIVING, FACEBOOK_RESTRICTED_WORDS, FACEBOOK_FRIENDS, INSTAGRAM_FOLLOWS...): the settings stored. */
    final Map<Integer, Map<String, JSONObject>> assignments = new LinkedHashMap<Integer, Map<String, JSONObject>>();
    /** Check-in requests (mamaUserId, cubUserId) and shared parent locations, as sent. */
    public final List<JSONObject> checkInRequests = new ArrayList<JSONObject>();
    public final List<JSONObject> shares = new ArrayList<JSONObject>();
    /** Authorization headers sent to the Google stand-ins, which take none of the app's credentials. */
    public final List<String> googleAuthorizations = new ArrayList<String>();
    /** Crash reports received, each the fields of its form. */
    public final List<Map<String, List<String>>> crashReports = new ArrayList<Map<String, List<String>>>();
    private int nextId = 100;

    private BackendServer(int port, int tlsPort) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        http.start();
        // Social APIs reached over HTTPS only (Tumblr's user info) are served on a second port,
        // with the stand-in's own certificate (backend-tls.p12), which the app's HTTPS clients
        // (Tumblr's sign-in and API) trust from here on.
        javax.net.ssl.SSLContext tls = tlsContext();
        com.sun.net.httpserver.HttpsServer https = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", tlsPort), 0);
        https.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls));
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        https.createContext("/", this::handle);
        https.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(2));
        https.start();
    }

    /** The TLS context of the stand-in's certificate; a client that trusts it uses the same store. */
    private static javax.net.ssl.SSLContext tlsContext() throws Exception {
        java.security.KeyStore store = java.security.KeyStore.getInstance("PKCS12");
        store.load(BackendServer.class.getResourceAsStream("/backend-tls.p12"), "backend-tls".toCharArray());
        javax.net.ssl.KeyManagerFactory keys = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "backend-tls".toCharArray());
        javax.net.ssl.TrustManagerFactory trust = javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /** Starts the server at the port the app's settings name (or returns the one running), empty. */
    public static synchronized BackendServer start() throws Exception {
        if (running == null) {
            ResourceBundle settings = ResourceBundle.getBundle("main_ws_url");
            running = new BackendServer(URI.create(settings.getString("prd_url")).getPort(),
                    URI.create("https://" + settings.getString("tumblr_api_host")).getPort());
        }
        running.reset();
        return running;
    }

    /** Forgets every account and everything stored. */
    public synchronized void reset() {
        users.clear();
        sessions.clear();
        alerts.clear();
        media.clear();
        fixes.clear();
        credentials.clear();
        ratings.clear();
        paidThrough.clear();
        placeAssignments.clear();
        assignments.clear();
        checkInRequests.clear();
        shares.clear();
        crashReports.clear();
        grantedPurchases.clear();
        nextId = 100;
    }

    // ------------------------------------------------------------------ the server's own calls

    /** Creates a parent account, as registration does; answers her. */
    public synchronized User addParent(String name, String phone, String email, String password) {
        User mama = new User(nextId++, "mama");
        mama.name = name;
        mama.phone = digits(phone);
        mama.email = email;
        mama.password = password;
        mama.familyId = mama.id;
        users.put(mama.id, mama);
        return mama;
    }

    /** Adds a child to a parent's family, as the parent's app does; the child's password is the parent's. */
    public synchronized User addCub(User mama, String name, String phone, String email, String color, String dob) {
        User cub = new User(nextId++, "cub");
        cub.name = name;
        cub.phone = digits(phone);
        cub.email = email == null ? "" : email;
        cub.password = mama.password;
        cub.color = color;
        cub.dob = dob == null ? "" : dob;
        cub.familyId = mama.familyId;
        users.put(cub.id, cub);
        return cub;
    }

    /**
     * Records an alert raised for a user, as a child's device or the social monitoring would; the
     * fields are those of the feed (alertTypeId, description, msg, socialFriends, likedPhotos...).
     */
    public synchronized JSONObject addAlert(User user, JSONObject alert) throws JSONException {
        alert.put("alertId", alerts.size() + 1).put("userId", user.id).put("familyId", user.familyId)
                .put("userName", user.name);
        if (!alert.has("timeEpoc")) {
            alert.put("timeEpoc", System.currentTimeMillis());
        }
        alerts.add(alert);
        return alert;
    }

    /** Marks a parent's subscription paid through the given date (epoch ms), as a purchase would. */
    public synchronized void setPaidThrough(User mama, long epochMs) {
        paidThrough.put(mama.familyId, epochMs);
    }

    /** Stores a child's credentials for a service, as linking the account does. */
    public synchronized void link(User user, String service, String token) throws JSONException {
        credentials.computeIfAbsent(user.id, k -> new LinkedHashMap<String, JSONObject>())
                .put(service, new JSONObject().put("accessToken", token));
    }

    public synchronized List<JSONObject> alerts() {
        return new ArrayList<JSONObject>(alerts);
    }

    /** Records a fix of a user, as the user's device sends it. */
    public synchronized void addFix(User user, double lat, double lng, double accuracy, long epochMs) throws JSONException {
        fixes.computeIfAbsent(user.id, k -> new ArrayList<JSONObject>()).add(new JSONObject().put("phoneNumber", user.phone)
                .put("lat", lat).put("lng", lng).put("confidence", accuracy).put("speed", 0).put("distance", 0)
                .put("timeInView", 0).put("stops", 0).put("timeEpoc", epochMs));
    }

    public synchronized List<JSONObject> fixes(User user) {
        return new ArrayList<JSONObject>(fixes.getOrDefault(user.id, new ArrayList<JSONObject>()));
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized List<JSONObject> sessions() {
        return new ArrayList<JSONObject>(sessions);
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            URI uri = exchange.getRequestURI();
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                User user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
                Request request = new Request(exchange.getRequestMethod(), uri.getPath(), parseQuery(uri.getRawQuery()),
                        body, exchange.getRequestHeaders().getFirst("Content-Type"), user);
                request.authorization = exchange.getRequestHeaders().getFirst("Authorization");
                reply = route(request);
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        }
        exchange.close();
    }

    Reply route(Request r) throws JSONException {
        if (r.path.startsWith("/maps/api/") && r.authorization != null) {
            googleAuthorizations.add(r.authorization);
        }
        switch (r.path) {
            case "/authenticateUser/getNewAuthenticateUser":
                return login(r.json());
            case "/users/validateEmailAndPhoneNo":
                return validateEmailAndPhone(r.json());
            case "/users/createAccount":
                return createAccount(r.json());
            case "/forgotCredentials":
                return forgotCredentials(r.json());
            // No API key is checked on the geocoding and place paths; Google's Maps web services
            // answer REQUEST_DENIED without a valid key, while this stub answers every caller.
            case "/maps/api/geocode/json":
                return reverseGeocode(r.param("latlng"));
            case "/maps/api/place/textsearch/json":
                return placeSearch(r.param("query"));
            case "/oauth/request_token":
            case "/oauth/authorize":
            case "/oauth/access_token":
            case "/v2/user/info":
                return Social.tumblr(this, r);
            case "/v1/users/self/follows":
                return Social.instagramFollows(this, r);
            case "/api/2/apps/mamabear/crashes":
                // The crash collector (HockeyApp's crash API): each report form is kept as sent.
                crashReports.add(parseQuery(new String(r.body, StandardCharsets.UTF_8)));
                return new Reply(201, "application/json", "{\"status\":\"success\"}".getBytes(StandardCharsets.UTF_8));
            default:
                break;
        }
        // Stored media is fetched as a plain image URL (Picasso sends no credentials).
        if (r.path.startsWith("/media/") && media.containsKey(r.path.substring(7))) {
            return new Reply(200, "image/jpeg", media.get(r.path.substring(7)));
        }
        if (r.user == null) {
            return new Reply(401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
        }
        switch (r.path) {
            case "/logout":
                return text("success");
            case "/users/getAvatar":
                return avatar(r);
            case "/users/manageCub":
                return manageCub(r);
            case "/users/manageMama":
                return manageMama(r);
            case "/users/deleteAccount":
                return deleteAccount(r);
            case "/users/locationPermission":
                r.user.locationPermission = r.json().getInt("locationPermission");
                return ok(new JSONObject());
            case "/alerts":
                return "POST".equals(r.method) ? checkIn(r) : feed(r);
            case "/client/alerts/insertAlertsV3":
                return insertAlerts(r);
            case "/media":
                return upload(r);
            case "/locations":
                return "POST".equals(r.method) ? storeFixes(r) : latestFixes(r);
            case "/location/getCubsCurrentLocation":
                return cubsCurrentLocation(r.json());
            case "/userStops":
                return json(Stops.of(fixes.getOrDefault(Integer.valueOf(r.param("userId")), new ArrayList<JSONObject>()),
                        System.currentTimeMillis()));
            case "/users/checkInRequest":
                return checkInRequest(r.json());
            case "/users/shareMamaLocation":
                shares.add(r.json().put("from", r.user.id));
                return ok(new JSONObject());
            case "/userAlertAssignment/hasSafePlaces":
                return json(new JSONObject().put("result", !places(r.json().getInt("cubUserId"), "SAFE_PLACE").isEmpty()));
            case "/userAlertAssignment/hasDrivingAlert":
                return json(new JSONObject().put("result", assignment(r.json().getInt("cubUserId"), "DRIVING") != null));
            case "/userAlertAssignment/getAlerts":
                return getAssignment(r.json());
            case "/userAlertAssignment/updateAlerts":
                return updateAssignment(r.json());
            case "/userAlertAssignment/deleteAlerts":
                return deleteAssignment(r.json());
            case "/userAlertAssignment/getUserAlertAssignments":
                return json(new JSONObject().put("status", "success").put("alerts", alertAssignments(users.get(r.json().getInt("cubUserId")))));
            case "/social/validate-facebook-credentials":
                return validateCredentials(r, "facebook");
            case "/social/validate-twitter-credentials":
                return validateCredentials(r, "twitter");
            case "/social/validate-instagram-credentials":
                return validateCredentials(r, "instagram");
            case "/social/tumblr":
                return Social.tumblrCredentials(this, r);
            case "/social/teamSnap":
                return Social.teamsnap(this, r);
            case "/social/teamSnap/authenticate":
                return Social.teamsnapSignIn(r.json());
            case "/social/update-facebook-credentials":
            case "/social/update-twitter-credentials":
            case "/social/update-instagram-credentials":
            case "/social/remove-facebook-credentials":
            case "/social/remove-twitter-credentials":
            case "/social/remove-instagram-credentials":
                return Social.storeCredentials(this, r);
            case "/users/askedForRating":
                return ok(new JSONObject().put("isUserRatedApp", ratings.containsKey(r.user.id)));
            case "/users/updateAppRating":
                ratings.computeIfAbsent(r.user.id, k -> new ArrayList<String>()).add(r.json().getString("rating_type"));
                return json(new JSONObject().put("status", true));
            case "/products/validatePurchase":
                return validatePurchase(r);
            case "/products/status":
                return ok(new JSONObject().put("products", new JSONArray())
                        .put("paidThroughEpoch", paidThrough.getOrDefault(r.user.familyId, 0L)));
            case "/logSessions/foreground":
            case "/logSessions/background":
                sessions.add(r.json().put("state", r.path.substring(r.path.lastIndexOf('/') + 1)));
                return text("success");
            default:
                return new Reply(404, "text/plain", ("No such service: " + r.path).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------ alerts and check-ins

    /** The family's alerts, newest first; only the given users' when userId values are given. */
    private Reply feed(Request r) throws JSONException {
        List<String> only = r.query.getOrDefault("userId", new ArrayList<String>());
        JSONArray list = new JSONArray();
        for (int i = alerts.size() - 1; i >= 0; i--) {
            JSONObject alert = alerts.get(i);
            if (alert.getInt("familyId") == r.user.familyId && (only.isEmpty() || only.contains(alert.getString("userId")))) {
                list.put(alert);
            }
        }
        if (list.length() == 0 && only.isEmpty() && cubs(r.user.familyId).length() == 0) {
            // A family with no child yet is asked to register one.
            list.put(new JSONObject().put("alertId", 0).put("alertTypeId", 24).put("userId", r.user.id)
                    .put("timeEpoc", System.currentTimeMillis()).put("description", "Register your child"));
        }
        return json(new JSONObject().put("alerts", list));
    }

    /** A check-in posted by the app (a child's or a guardian's). */
    private Reply checkIn(Request r) throws JSONException {
        JSONObject in = r.json();
        User user = users.get(in.getInt("userId"));
        if (user == null || user.familyId != r.user.familyId) {
            return new Reply(403, "text/plain", "Not of this family".getBytes(StandardCharsets.UTF_8));
        }
        JSONObject alert = new JSONObject().put("alertTypeId", in.getInt("alertTypeId"))
                .put("description", user.name + " checked in").put("customMsg", in.isNull("msg") ? "" : in.getString("msg"))
                .put("emoji", in.isNull("emoji") ? JSONObject.NULL : in.optString("emoji"))
                .put("lat", in.optDouble("lat")).put("lng", in.optDouble("lng"));
        if (in.optJSONObject("media") != null) {
            alert.put("media", in.getJSONObject("media"));
        }
        putAddressLines(alert, Places.nameOf(in.optDouble("lat"), in.optDouble("lng")));
        addAlert(user, alert);
        return ok(new JSONObject());
    }

    /** Alerts a child's device raises (come get me, SOS, check-in moods, place and driving alerts). */
    private Reply insertAlerts(Request r) throws JSONException {
        JSONArray in = r.json().getJSONArray("alerts");
        for (int i = 0; i < in.length(); i++) {
            JSONObject a = in.getJSONObject(i);
            User user = users.get(a.getInt("userId"));
            if (user == null || user.familyId != r.user.familyId) {
                continue;
            }
            JSONObject alert = new JSONObject().put("alertTypeId", a.getInt("alertTypeId"))
                    .put("description", a.optString("msg", "")).put("msg", a.optString("msg", ""))
                    .put("customMsg", "").put("userAlertAssignmentId", a.optInt("userAlertAssignmentId"))
                    .put("lat", a.optString("lat")).put("lng", a.optString("lng"));
            if (a.has("emoji")) {
                alert.put("emoji", a.getString("emoji"));
            }
            putAddressLines(alert, a.optString("address", ""));
            addAlert(user, alert);
        }
        return text("success");
    }

    /** Splits an address over the three lines a check-in row shows. */
    static void putAddressLines(JSONObject alert, String address) throws JSONException {
        String[] parts = address.split(",\\s*", 3);
        for (int i = 0; i < 3; i++) {
            alert.put("addressLine" + (i + 1), i < parts.length ? parts[i].trim() : "");
        }
    }

    /** A picture posted as multipart part "media": stored, and its URLs answered. */
    private Reply upload(Request r) throws JSONException {
        byte[] picture = Multipart.part(r.body, r.contentType, "media");
        if (picture == null) {
            return new Reply(400, "text/plain", "No media part".getBytes(StandardCharsets.UTF_8));
        }
        String name = "m" + (media.size() + 1) + ".jpg";
        media.put(name, picture);
        String url = base() + "/media/" + name;
        return json(new JSONObject().put("originalUrl", url).put("scaledUrl", url).put("thumbnailUrl", url));
    }

    /**
     * A purchase the app reports before consuming it, checked as a server checks it with the store:
     * only a token the store issued for that SKU and order, once. The family's paid-through date
     * moves on by the SKU's term (play_store_skus.json).
     */
    private Reply validatePurchase(Request r) throws JSONException {
        JSONObject in = r.json();
        String token = in.optString("purchaseToken");
        JSONObject issued = PlayBillingStore.issued(token);
        JSONObject sku = null;
        JSONArray skus = new JSONArray(resource("/play_store_skus.json"));
        for (int i = 0; i < skus.length(); i++) {
            if (skus.getJSONObject(i).getString("productId").equals(in.optString("productId"))) {
                sku = skus.getJSONObject(i);
            }
        }
        if (issued == null || sku == null || !issued.getString("productId").equals(sku.getString("productId"))
                || !issued.optString("orderId").equals(in.optString("orderId")) || !grantedPurchases.add(token)) {
            return json(new JSONObject().put("status", "failure").put("message", "The purchase could not be verified"));
        }
        Calendar until = Calendar.getInstance();
        until.setTimeInMillis(Math.max(System.currentTimeMillis(), paidThrough.getOrDefault(r.user.familyId, 0L)));
        until.add(Calendar.MONTH, sku.getInt("termMonths"));
        paidThrough.put(r.user.familyId, until.getTimeInMillis());
        return ok(new JSONObject().put("paidThroughEpoch", until.getTimeInMillis()));
    }

    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ------------------------------------------------------------------ locations

    private Reply checkInRequest(JSONObject in) throws JSONException {
        User cub = users.get(in.optInt("cubUserId"));
        User mama = users.get(Integer.parseInt(in.optString("mamaUserId", "0")));
        if (cub == null || mama == null || !cub.isCub() || cub.familyId != mama.familyId) {
            return json(new JSONObject().put("status", "failure"));
        }
        checkInRequests.add(in);
        return ok(new JSONObject());
    }

    /** Google's reverse geocoding: the nearest gazetteer entry. */
    private Reply reverseGeocode(String latlng) throws JSONException {
        // A latlng that is missing or not two comma-separated values gets ZERO_RESULTS here, where
        // Google's geocoding API answers INVALID_REQUEST; each result also carries only
        // formatted_address, without the address_components, geometry, place_id and types Google
        // sends.
        String[] parts = latlng == null ? new String[0] : latlng.split(",");
        JSONObject place = parts.length == 2 ? Places.nearest(number(parts[0]), number(parts[1])) : null;
        if (place == null) {
            return json(new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray()));
        }
        return json(new JSONObject().put("status", "OK").put("results", new JSONArray().put(
                new JSONObject().put("formatted_address", place.getString("address")))));
    }

    /** Google's place text search: the gazetteer entries matching the query. */
    private Reply placeSearch(String query) throws JSONException {
        // Each result here has only name, formatted_address and geometry.location, and a missing
        // query is searched as empty text; Google's text search answers INVALID_REQUEST without a
        // query and returns place_id, types and more per result.
        JSONArray results = new JSONArray();
        for (JSONObject place : Places.search(query == null ? "" : query)) {
            results.put(new JSONObject().put("name", place.getString("name")).put("formatted_address", place.getString("address"))
                    .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng")))));
        }
        return json(new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results));
    }

    private Reply storeFixes(Request r) throws JSONException {
        JSONObject in = r.json();
        JSONArray list = in.getJSONArray("locations");
        for (int i = 0; i < list.length(); i++) {
            JSONObject f = list.getJSONObject(i);
            JSONObject fix = new JSONObject().put("phoneNumber", r.user.phone).put("esn", in.optString("esn"))
                    .put("lat", Double.parseDouble(f.getString("lat"))).put("lng", Double.parseDouble(f.getString("lng")))
                    .put("confidence", number(f.optString("confidence"))).put("speed", number(f.optString("speed")))
                    .put("distance", number(f.optString("distance"))).put("timeInView", number(f.optString("timeInView")))
                    .put("stops", (int) number(f.optString("stops"))).put("timeEpoc", epoch(f.optString("time")));
            fixes.computeIfAbsent(r.user.id, k -> new ArrayList<JSONObject>()).add(fix);
        }
        return ok(new JSONObject());
    }

    /** The latest fix of each member of the caller's family. */
    private Reply latestFixes(Request r) throws JSONException {
        JSONArray list = new JSONArray();
        for (User u : users.values()) {
            List<JSONObject> own = fixes.get(u.id);
            if (u.familyId == r.user.familyId && own != null && !own.isEmpty()) {
                list.put(own.get(own.size() - 1));
            }
        }
        return json(new JSONObject().put("locations", list));
    }

    /** The latest fix of each child asked for by phone, of the caller's family. */
    private Reply cubsCurrentLocation(JSONObject in) throws JSONException {
        JSONArray asked = in.getJSONArray("cubs"), list = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            String phone = digits(asked.getJSONObject(i).optString("phone"));
            for (User u : users.values()) {
                if (u.isCub() && u.phone.equals(phone)) {
                    List<JSONObject> own = fixes.getOrDefault(u.id, new ArrayList<JSONObject>());
                    JSONObject entry = new JSONObject().put("cubPhoneNumber", u.phone).put("hasLocation", !own.isEmpty());
                    if (!own.isEmpty()) {
                        JSONObject last = own.get(own.size() - 1);
                        entry.put("lat", last.getDouble("lat")).put("lng", last.getDouble("lng"))
                                .put("confidence_factor", last.getDouble("confidence"));
                    }
                    list.put(entry);
                }
            }
        }
        return json(new JSONObject().put("status", "success").put("locations", list));
    }

    static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** The epoch ms of a "yyyy-MM-dd HH:mm:ss zzz" time, now when it can't be read. */
    static long epoch(String time) {
        try {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", java.util.Locale.US).parse(time).getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    // ------------------------------------------------------------------ social

    JSONObject credential(int userId, String service) {
        Map<String, JSONObject> own = credentials.get(userId);
        return own == null ? null : own.get(service);
    }

    private Reply validateCredentials(Request r, String service) throws JSONException {
        int userId = Integer.parseInt(r.param("userId"));
        JSONObject stored = credential(userId, service);
        if (stored == null) {
            return json(new JSONObject().put("status", "failure").put("userId", String.valueOf(userId)));
        }
        return ok(new JSONObject().put("userId", String.valueOf(userId)).put("accessToken", stored.optString("accessToken"))
                .put("accessSecret", stored.optString("accessSecret")));
    }

    // ------------------------------------------------------------------ accounts

    private Reply login(JSONObject request) throws JSONException {
        User user = find(request.optString("emailOrPhone"));
        if (user == null || !user.password.equals(request.optString("password"))) {
            return json(new JSONObject().put("validUser", false));
        }
        user.deviceToken = request.optString("deviceToken");
        return json(user.isCub() ? cubLogin(user) : mamaLogin(user));
    }

    private JSONObject mamaLogin(User mama) throws JSONException {
        JSONObject reply = new JSONObject().put("validUser", true).put("role", "mama")
                .put("mamaUserId", String.valueOf(mama.id)).put("mamaName", mama.name)
                .put("mamaPhoneNumber", mama.phone).put("mamaEmailId", mama.email)
                .put("trackingEnabled", mama.trackingEnabled).put("alertNotificationTypes", new JSONArray())
                .put("placesAPIKey", "local").put("fbAppCode", "local").put("checkInRequestTimeInteval", "5")
                .put("getCubLocationInterval", 60000L)
                .put("fbAccessPermissionList", new JSONObject().put("fb_access_permission",
                        new JSONArray().put("user_friends").put("user_posts")).toString());
        return reply.put("cub", cubs(mama.familyId)).put("guardian", guardians(mama.familyId, mama.id));
    }

    private JSONObject cubLogin(User cub) throws JSONException {
        User mama = users.get(cub.familyId);
        JSONObject config = new JSONObject().put("placesAPIKey", "local").put("drivingAlertInterval", "15")
                .put("safePlaceAlertInterval", "30").put("restrictedPlaceAlertInterval", "30")
                .put("schoolAlertInterval", "30");
        return new JSONObject().put("validUser", true).put("role", "cub").put("cubUserId", String.valueOf(cub.id))
                .put("cubName", cub.name).put("cubPhoneNumber", cub.phone).put("cubEmailId", cub.email)
                .put("mamaPhoneNumber", mama.phone).put("alerts", alertAssignments(cub))
                .put("config", new JSONArray().put(config)).put("cub", cubs(cub.familyId))
                .put("guardian", guardians(cub.familyId, -1)).put("templates", new JSONArray());
    }

    /** The fixed assignments every child has (check-in, help, pick-up). */
    JSONArray cubAssignments(User cub) throws JSONException {
        JSONArray alerts = new JSONArray();
        String[] types = {"CHECK_IN", "HELP", "PICKUP"};
        int[] ids = {17, 11, 12};
        for (int i = 0; i < types.length; i++) {
            alerts.put(new JSONObject().put("type", types[i]).put("alertTypeId", String.valueOf(ids[i]))
                    .put("userAlertAssignmentId", String.valueOf(cub.id * 100 + ids[i])));
        }
        return alerts;
    }

    /** What a child's device checks its fixes against: its fixed assignments, places and driving limit. */
    JSONArray alertAssignments(User cub) throws JSONException {
        JSONArray alerts = cubAssignments(cub);
        for (String type : new String[] {"SAFE_PLACE", "RESTRICTED_PLACE"}) {
            List<JSONObject> own = places(cub.id, type);
            if (!own.isEmpty()) {
                alerts.put(new JSONObject().put("type", type).put("alertTypeId", type.equals("SAFE_PLACE") ? "3" : "4")
                        .put(type.equals("SAFE_PLACE") ? "safePlaceList" : "restrictedPlaceList", new JSONArray(own)));
            }
        }
        JSONObject driving = assignment(cub.id, "DRIVING");
        if (driving != null) {
            alerts.put(new JSONObject(driving.toString()).put("type", "DRIVING").put("alertTypeId", "1"));
        }
        return alerts;
    }

    List<JSONObject> places(int cubId, String type) {
        List<JSONObject> own = new ArrayList<JSONObject>();
        for (JSONObject place : placeAssignments.getOrDefault(cubId, new ArrayList<JSONObject>())) {
            if (type.equals(place.optString("type"))) {
                own.add(place);
            }
        }
        return own;
    }

    JSONObject assignment(int cubId, String type) {
        Map<String, JSONObject> own = assignments.get(cubId);
        return own == null ? null : own.get(type);
    }

    private Reply getAssignment(JSONObject in) throws JSONException {
        int cubId = in.getInt("cubUserId");
        String type = in.getString("type");
        if (type.equals("SAFE_PLACE") || type.equals("RESTRICTED_PLACE")) {
            List<JSONObject> own = places(cubId, type);
            return json(new JSONObject().put("status", own.isEmpty() ? "not_assigned" : "success")
                    .put(type.equals("SAFE_PLACE") ? "safePlaceList" : "restrictedPlaceList", new JSONArray(own)));
        }
        JSONObject stored = assignment(cubId, type);
        return json(stored == null ? new JSONObject().put("status", "not_assigned") : new JSONObject(stored.toString()).put("status", "success"));
    }

    /** cubUserId is one id, or an array of ids that all get the same settings. */
    private Reply updateAssignment(JSONObject in) throws JSONException {
        String type = in.getString("type");
        JSONArray cubs = in.optJSONArray("cubUserId") != null ? in.getJSONArray("cubUserId") : new JSONArray().put(in.getInt("cubUserId"));
        for (int i = 0; i < cubs.length(); i++) {
            int cubId = cubs.getInt(i);
            JSONObject settings = new JSONObject(in.toString());
            settings.remove("cubUserId");
            if (type.equals("SAFE_PLACE") || type.equals("RESTRICTED_PLACE")) {
                List<JSONObject> own = placeAssignments.computeIfAbsent(cubId, k -> new ArrayList<JSONObject>());
                int id = settings.optInt("userAlertAssignmentId");
                own.removeIf(p -> p.optInt("userAlertAssignmentId") == id);
                if (id == 0) {
                    settings.put("userAlertAssignmentId", nextId++);
                }
                own.add(settings);
            } else {
                assignments.computeIfAbsent(cubId, k -> new LinkedHashMap<String, JSONObject>()).put(type, settings);
            }
        }
        return ok(new JSONObject());
    }

    private Reply deleteAssignment(JSONObject in) throws JSONException {
        List<JSONObject> own = placeAssignments.getOrDefault(in.getInt("cubUserId"), new ArrayList<JSONObject>());
        int id = in.getInt("userAlertAssignmentId");
        boolean removed = own.removeIf(p -> p.optInt("userAlertAssignmentId") == id);
        return json(new JSONObject().put("status", removed ? "success" : "failure"));
    }

    JSONArray cubs(int familyId) throws JSONException {
        JSONArray cubs = new JSONArray();
        for (User u : users.values()) {
            if (u.isCub() && u.familyId == familyId) {
                cubs.put(new JSONObject().put("cubUserId", String.valueOf(u.id)).put("cubColor", u.color)
                        .put("cubPhoneNumber", u.phone).put("cubName", u.name).put("cubEmailId", u.email).put("dob", u.dob));
            }
        }
        return cubs;
    }

    /** The family's adults other than the one asking. */
    JSONArray guardians(int familyId, int exceptId) throws JSONException {
        JSONArray guardians = new JSONArray();
        for (User u : users.values()) {
            if (!u.isCub() && u.familyId == familyId && u.id != exceptId) {
                guardians.put(new JSONObject().put("guardianUserId", String.valueOf(u.id)).put("guardianPhoneNumber", u.phone)
                        .put("guardianName", u.name).put("guardianEmailId", u.email));
            }
        }
        return guardians;
    }

    private Reply validateEmailAndPhone(JSONObject request) throws JSONException {
        String refusal = refusal(request.optString("emailId"), request.optString("phone"));
        return json(new JSONObject().put("status", refusal == null ? "success" : "failure").put("message", refusal == null ? "" : refusal));
    }

    /** Why an account with this email and phone can't be made, or null. */
    String refusal(String email, String phone) {
        return refusal(email, phone, -1);
    }

    /** Why another account than exceptId can't have this email and phone, or null. */
    String refusal(String email, String phone, int exceptId) {
        if (digits(phone).length() < 10) {
            return "Please enter a valid phone number.";
        }
        for (User u : users.values()) {
            if (u.id == exceptId) {
                continue;
            }
            if (u.phone.equals(digits(phone))) {
                return "This phone number is already registered.";
            }
            if (email != null && !email.isEmpty() && email.equalsIgnoreCase(u.email)) {
                return "This email address is already registered.";
            }
        }
        return null;
    }

    private Reply createAccount(JSONObject request) throws JSONException {
        String refusal = refusal(request.optString("emailId"), request.optString("phone"));
        if (refusal != null || request.optString("password").length() < 6) {
            return json(new JSONObject().put("status", "failure").put("message", refusal == null ? "Password too short." : refusal));
        }
        User mama = addParent(request.optString("userName"), request.optString("phone"), request.optString("emailId"), request.optString("password"));
        return json(new JSONObject().put("status", "success").put("userId", mama.id));
    }

    private Reply forgotCredentials(JSONObject request) throws JSONException {
        User user = find(request.optString("email"));
        if (user == null) {
            return json(new JSONObject().put("status", "failure").put("message", "No account is registered with " + request.optString("email") + "."));
        }
        return json(new JSONObject().put("status", "success"));
    }

    /** Creates (cubUserId 0) or updates a child of the caller's family, from a multipart form. */
    private Reply manageCub(Request r) throws JSONException {
        Map<String, byte[]> form = Multipart.parts(r.body, r.contentType);
        int id = Integer.parseInt(Multipart.text(form, "cubUserId").trim());
        String phone = Multipart.text(form, "cubPhoneNumber"), email = Multipart.text(form, "cubEmailId");
        User cub = users.get(id);
        if (id != 0 && (cub == null || !cub.isCub() || cub.familyId != r.user.familyId)) {
            return json(new JSONObject().put("status", "failure").put("message", "No such child."));
        }
        String refusal = refusal(email, phone, id);
        if (refusal != null) {
            return json(new JSONObject().put("status", "failure").put("message", refusal));
        }
        if (cub == null) {
            cub = addCub(users.get(r.user.familyId), "", phone, email, "", "");
        }
        cub.name = Multipart.text(form, "cubName");
        cub.phone = digits(phone);
        cub.email = email;
        cub.dob = Multipart.text(form, "dob");
        cub.color = Multipart.text(form, "cubColor");
        cub.password = Multipart.text(form, "password");
        if (form.containsKey("avatar")) {
            cub.avatar = form.get("avatar");
        }
        return ok(new JSONObject().put("userId", cub.id));
    }

    /** Creates (guardianUserId 0) a guardian of the caller's family, or updates one of its adults. */
    private Reply manageMama(Request r) throws JSONException {
        Map<String, byte[]> form = Multipart.parts(r.body, r.contentType);
        int id = Integer.parseInt(Multipart.text(form, "guardianUserId").trim());
        String phone = Multipart.text(form, "guardianPhoneNumber"), email = Multipart.text(form, "guardianEmailId");
        User adult = users.get(id);
        if (id != 0 && (adult == null || adult.isCub() || adult.familyId != r.user.familyId)) {
            return json(new JSONObject().put("status", "failure").put("message", "No such guardian."));
        }
        String refusal = refusal(email, phone, id);
        if (refusal != null) {
            return json(new JSONObject().put("status", "failure").put("message", refusal));
        }
        if (adult == null) {
            adult = addParent("", phone, email, "");
            adult.familyId = r.user.familyId;
        }
        adult.name = Multipart.text(form, "guardianName");
        adult.phone = digits(phone);
        adult.email = email;
        if (!Multipart.text(form, "password").isEmpty()) {
            adult.password = Multipart.text(form, "password");
        }
        adult.trackingEnabled = Boolean.parseBoolean(Multipart.text(form, "trackingEnabled"));
        if (form.containsKey("avatar")) {
            adult.avatar = form.get("avatar");
        }
        return ok(new JSONObject().put("userId", adult.id));
    }

    /** Removes a child of the caller's family with everything stored for it. */
    private Reply deleteAccount(Request r) throws JSONException {
        User user = users.get(r.json().getInt("userId"));
        if (user == null || !user.isCub() || user.familyId != r.user.familyId) {
            return json(new JSONObject().put("status", "failure"));
        }
        users.remove(user.id);
        fixes.remove(user.id);
        placeAssignments.remove(user.id);
        assignments.remove(user.id);
        credentials.remove(user.id);
        alerts.removeIf(a -> a.optInt("userId") == user.id);
        return ok(new JSONObject());
    }

    private Reply avatar(Request r) {
        String id = r.param("userId");
        User user = id == null ? null : users.get(Integer.valueOf(id));
        if (user == null || user.familyId != r.user.familyId) {
            return new Reply(404, "text/plain", "No such user".getBytes(StandardCharsets.UTF_8));
        }
        return new Reply(200, "image/png", user.avatar == null ? new byte[0] : user.avatar);
    }

    // ------------------------------------------------------------------ helpers

    /** The user whose phone (digits) or email this is. */
    User find(String phoneOrEmail) {
        if (phoneOrEmail == null || phoneOrEmail.trim().isEmpty()) {
            return null;
        }
        String digits = digits(phoneOrEmail);
        for (User u : users.values()) {
            if ((!digits.isEmpty() && !phoneOrEmail.contains("@") && u.phone.equals(digits)) || phoneOrEmail.trim().equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    /** The user of an HTTP Basic header whose password matches, or null. */
    User authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        User user = find(decoded.substring(0, colon));
        return user != null && user.password.equals(decoded.substring(colon + 1)) ? user : null;
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    static Reply json(JSONObject body) {
        return new Reply(200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Reply ok(JSONObject body) throws JSONException {
        return json(body.put("status", "success"));
    }

    static Reply text(String body) {
        return new Reply(200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    /** A text file of the stand-ins' data (stubs/data), read from the class path. */
    public static String resource(String path) {
        try (InputStream in = BackendServer.class.getResourceAsStream(path)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, List<String>> parseQuery(String raw) {
        Map<String, List<String>> query = new LinkedHashMap<String, List<String>>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            query.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
        }
        return query;
    }
}
