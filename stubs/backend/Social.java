// Part of the backend stand-in: the social services the app reaches. Facebook, Instagram, Twitter,
// Tumblr and TeamSnap are sign-in services that can't be had here, so they are answered plainly:
// Tumblr's OAuth 1.0a hands out request and access tokens without checking signatures and its
// user info names the account of the data file (social_accounts.json); Instagram's follows are
// those of the same file; TeamSnap's sign-in takes the one account it knows. The backend's own
// social endpoints keep each child's linked credentials.
package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class Social {
    /** The TeamSnap account the sign-in stand-in knows. */
    static final String TEAMSNAP_USER = "coach@teamsnap.example", TEAMSNAP_PASSWORD = "teamsnap1";
    /** Tumblr request token to callback URL and, once authorized, verifier; access token to secret. */
    private static final Map<String, String[]> tumblrTokens = new LinkedHashMap<String, String[]>();

    private Social() {}

    static JSONObject accounts() {
        try {
            return new JSONObject(BackendServer.resource("/social_accounts.json"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The OAuth parameters of an "OAuth ..." Authorization header. */
    static Map<String, String> oauth(String header) throws java.io.IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (header != null && header.startsWith("OAuth ")) {
            for (String pair : header.substring(6).split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq + 1).trim().replace("\"", ""), "UTF-8"));
                }
            }
        }
        return params;
    }

    static synchronized BackendServer.Reply tumblr(BackendServer server, BackendServer.Request r) throws JSONException {
        try {
            Map<String, String> oauth = oauth(r.authorization);
            switch (r.path) {
                case "/oauth/request_token": {
                    String token = "rt" + UUID.randomUUID().toString().replace("-", "");
                    // A missing callback is stored as "oob", and authorizing then redirects to
                    // "oob?oauth_token=...", whereas under OAuth 1.0a an out-of-band callback
                    // makes the provider show the verifier to the user instead of redirecting.
                    tumblrTokens.put(token, new String[] {oauth.getOrDefault("oauth_callback", "oob"), null});
                    return form("oauth_token=" + token + "&oauth_token_secret=rs" + token.substring(2, 10) + "&oauth_callback_confirmed=true");
                }
                case "/oauth/authorize": {
                    String token = r.param("oauth_token");
                    String[] state = tumblrTokens.get(token);
                    if (state == null) {
                        return new BackendServer.Reply(400, "text/plain", "Unknown request token".getBytes(StandardCharsets.UTF_8));
                    }
                    // The verifier is issued and the redirect sent at once, with no sign-in page
                    // and no approval asked of anyone, unlike Tumblr, whose authorize page has the
                    // user log in and allow the app first.
                    state[1] = "v" + UUID.randomUUID().toString().substring(0, 8);
                    BackendServer.Reply reply = new BackendServer.Reply(302, "text/plain", new byte[0]);
                    reply.location = state[0] + "?oauth_token=" + token + "&oauth_verifier=" + state[1];
                    return reply;
                }
                case "/oauth/access_token": {
                    String[] state = tumblrTokens.remove(oauth.get("oauth_token"));
                    if (state == null || state[1] == null || !state[1].equals(oauth.get("oauth_verifier"))) {
                        return new BackendServer.Reply(401, "text/plain", "Not authorized".getBytes(StandardCharsets.UTF_8));
                    }
                    String token = "at" + UUID.randomUUID().toString().replace("-", "");
                    tumblrTokens.put(token, new String[] {"access", "as" + token.substring(2, 12)});
                    return form("oauth_token=" + token + "&oauth_token_secret=" + tumblrTokens.get(token)[1]);
                }
                // Any path other than the three OAuth ones, given a live access token, answers as
                // Tumblr's user info, so every API call gets the same reply; likes and following
                // are always zero and no blogs are listed, unlike Tumblr's own user info.
                default: {
                    String[] state = tumblrTokens.get(oauth.get("oauth_token"));
                    if (state == null || !"access".equals(state[0])) {
                        return new BackendServer.Reply(401, "application/json", "{\"meta\":{\"status\":401}}".getBytes(StandardCharsets.UTF_8));
                    }
                    return BackendServer.json(new JSONObject().put("meta", new JSONObject().put("status", 200).put("msg", "OK"))
                            .put("response", new JSONObject().put("user", new JSONObject().put("name", accounts().optString("tumblr_user"))
                                    .put("likes", 0).put("following", 0))));
                }
            }
        } catch (java.io.IOException e) {
            return new BackendServer.Reply(400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static BackendServer.Reply instagramFollows(BackendServer server, BackendServer.Request r) throws JSONException {
        String token = r.param("access_token");
        synchronized (server) {
            for (Map<String, JSONObject> own : server.credentials.values()) {
                JSONObject instagram = own.get("instagram");
                if (instagram != null && instagram.optString("accessToken").equals(token)) {
                    // Any child's linked Instagram token gets the same follows list from the data
                    // file, unlike Instagram, whose follows depend on the account the token
                    // belongs to.
                    return BackendServer.json(new JSONObject().put("data", accounts().getJSONArray("instagram_follows")));
                }
            }
        }
        return new BackendServer.Reply(400, "application/json", "{\"meta\":{\"code\":400}}".getBytes(StandardCharsets.UTF_8));
    }

    /** /social/update-*-credentials and /social/remove-*-credentials for one child of the family. */
    static BackendServer.Reply storeCredentials(BackendServer server, BackendServer.Request r) throws JSONException {
        JSONObject in = r.json();
        BackendServer.User child = server.users.get(in.getInt("userId"));
        if (child == null || child.familyId != r.user.familyId) {
            return BackendServer.json(new JSONObject().put("status", "failure"));
        }
        String service = r.path.replaceAll(".*/(update|remove)-", "").replace("-credentials", "");
        Map<String, JSONObject> own = server.credentials.computeIfAbsent(child.id, k -> new LinkedHashMap<String, JSONObject>());
        if (r.path.contains("/update-")) {
            own.put(service, new JSONObject().put("accessToken", in.optString("accessToken")).put("accessSecret", in.optString("accessSecret")));
        } else {
            own.remove(service);
        }
        return BackendServer.ok(new JSONObject());
    }

    /** /social/tumblr: GET whether linked, POST link, DELETE unlink. */
    static BackendServer.Reply tumblrCredentials(BackendServer server, BackendServer.Request r) throws JSONException {
        return service(server, r, "tumblr", "accessToken");
    }

    /** /social/teamSnap: the parent's TeamSnap link; GET whether linked, POST link, DELETE unlink. */
    static BackendServer.Reply teamsnap(BackendServer server, BackendServer.Request r) throws JSONException {
        return service(server, r, "teamsnap", "token");
    }

    private static BackendServer.Reply service(BackendServer server, BackendServer.Request r, String service, String tokenKey) throws JSONException {
        if ("GET".equals(r.method)) {
            return BackendServer.json(new JSONObject().put("validated", server.credential(Integer.parseInt(r.param("userId")), service) != null));
        }
        int userId = "DELETE".equals(r.method) ? Integer.parseInt(r.param("userId")) : r.json().getInt("userId");
        BackendServer.User user = server.users.get(userId);
        if (user == null || user.familyId != r.user.familyId) {
            return BackendServer.json(new JSONObject().put("status", "failure"));
        }
        Map<String, JSONObject> own = server.credentials.computeIfAbsent(userId, k -> new LinkedHashMap<String, JSONObject>());
        if ("DELETE".equals(r.method)) {
            own.remove(service);
        } else {
            JSONObject in = r.json();
            own.put(service, new JSONObject().put("accessToken", in.optString(tokenKey)).put("accessSecret", in.optString("accessSecret"))
                    .put("username", in.optString("username")));
        }
        return BackendServer.ok(new JSONObject());
    }

    /** TeamSnap's sign-in: a token for the account it knows, a refusal for anything else. */
    static BackendServer.Reply teamsnapSignIn(JSONObject in) throws JSONException {
        if (TEAMSNAP_USER.equals(in.optString("username")) && TEAMSNAP_PASSWORD.equals(in.optString("password"))) {
            return BackendServer.ok(new JSONObject().put("token", "ts" + UUID.randomUUID().toString().replace("-", "")));
        }
        return BackendServer.json(new JSONObject().put("status", "failure").put("message", "Invalid TeamSnap login"));
    }

    private static BackendServer.Reply form(String body) {
        return new BackendServer.Reply(200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
    }
}
