// Stand-in for the app's backend (web service, coordinate server and BI server, which the app
// reaches on one base URL). The real servers can't be had here: this is a small working server
// on the JDK's com.sun.net.httpserver that keeps its state in memory (users, families, passwords,
// avatars, sessions) and answers the JSON the app reads, computed from that state. It listens on
// 127.0.0.1 at the port of main_ws_url.properties; tests and the start command run it in-process.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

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
    private int nextId = 100;

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        http.start();
    }

    /** Starts the server at the port the app's settings name (or returns the one running), empty. */
    public static synchronized BackendServer start() throws IOException {
        if (running == null) {
            String url = ResourceBundle.getBundle("main_ws_url").getString("prd_url");
            running = new BackendServer(URI.create(url).getPort());
        }
        running.reset();
        return running;
    }

    /** Forgets every account and everything stored. */
    public synchronized void reset() {
        users.clear();
        sessions.clear();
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
                reply = route(request);
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        }
        exchange.close();
    }

    Reply route(Request r) throws JSONException {
        switch (r.path) {
            case "/authenticateUser/getNewAuthenticateUser":
                return login(r.json());
            case "/users/validateEmailAndPhoneNo":
                return validateEmailAndPhone(r.json());
            case "/users/createAccount":
                return createAccount(r.json());
            case "/forgotCredentials":
                return forgotCredentials(r.json());
            default:
                break;
        }
        if (r.user == null) {
            return new Reply(401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
        }
        switch (r.path) {
            case "/logout":
                return text("success");
            case "/users/getAvatar":
                return avatar(r);
            case "/users/locationPermission":
                r.user.locationPermission = r.json().getInt("locationPermission");
                return ok(new JSONObject());
            case "/logSessions/foreground":
            case "/logSessions/background":
                sessions.add(r.json().put("state", r.path.substring(r.path.lastIndexOf('/') + 1)));
                return text("success");
            default:
                return new Reply(404, "text/plain", ("No such service: " + r.path).getBytes(StandardCharsets.UTF_8));
        }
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
                .put("mamaPhoneNumber", mama.phone).put("alerts", cubAssignments(cub))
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
        if (digits(phone).length() < 10) {
            return "Please enter a valid phone number.";
        }
        for (User u : users.values()) {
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

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, List<String>> parseQuery(String raw) throws IOException {
        Map<String, List<String>> query = new LinkedHashMap<String, List<String>>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            query.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
        }
        return query;
    }
}
