// Part of the backend stand-in: the places it knows, from the small gazetteer data file
// (gazetteer.json), for reverse geocoding (nearest entry) and place text search (entries whose
// name or address hold every word of the query). Stands in for Google's geocoding and Places APIs.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Places {
    /** Like Google, reverse geocoding answers the nearest known place however far it is. */
    static final double NEAREST_LIMIT_METERS = Double.MAX_VALUE;
    private static JSONArray entries;

    private Places() {}

    static synchronized JSONArray entries() {
        if (entries == null) {
            try {
                entries = new JSONArray(BackendServer.resource("/gazetteer.json"));
            } catch (JSONException e) {
                entries = new JSONArray();
            }
        }
        return entries;
    }

    /** The nearest entry within the limit, or null. */
    static JSONObject nearest(double lat, double lng) {
        JSONObject best = null;
        double bestDistance = NEAREST_LIMIT_METERS;
        for (int i = 0; i < entries().length(); i++) {
            JSONObject e = entries().optJSONObject(i);
            double d = meters(lat, lng, e.optDouble("lat"), e.optDouble("lng"));
            if (d <= bestDistance) {
                best = e;
                bestDistance = d;
            }
        }
        return best;
    }

    /** The address of the nearest entry, or the coordinates as text. */
    static String nameOf(double lat, double lng) {
        JSONObject e = nearest(lat, lng);
        return e != null ? e.optString("address") : String.format(Locale.US, "Lat: %.5f, Lng: %.5f", lat, lng);
    }

    /** The entries whose name or address holds every word of the query. */
    static List<JSONObject> search(String query) {
        // Matches keep the order of the data file and are not ranked, and a query word also
        // matches inside a longer word, unlike Google's Places text search, which ranks its
        // results by relevance.
        List<JSONObject> found = new ArrayList<JSONObject>();
        String[] words = query.toLowerCase(Locale.US).replace("no.", " ").split("[^a-z0-9]+");
        for (int i = 0; i < entries().length(); i++) {
            JSONObject e = entries().optJSONObject(i);
            String text = (e.optString("name") + " " + e.optString("address")).toLowerCase(Locale.US);
            boolean all = true;
            for (String w : words) {
                if (!w.isEmpty() && !text.contains(w)) {
                    all = false;
                }
            }
            if (all && words.length > 0) {
                found.add(e);
            }
        }
        return found;
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }
}
