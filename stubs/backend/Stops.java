// Part of the backend stand-in: a child's stops, computed from the fixes the child's device sent.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.List;

final class Stops {
    /** Fixes this close to where a stay began belong to the same stay. */
    static final double SAME_PLACE_METERS = 100;
    /** A stay this long or longer is a stop. */
    static final long STOP_MS = 5 * 60 * 1000;
    static final String[] DAYS = {"today", "oneDayAgo", "twoDaysAgo", "threeDaysAgo", "fourDaysAgo", "fiveDaysAgo", "sixDaysAgo"};

    private Stops() {}

    /** The stops of today and each of the six days before, oldest first within a day. */
    static JSONObject of(List<JSONObject> fixes, long now) throws JSONException {
        JSONObject reply = new JSONObject().put("status", "success");
        for (String day : DAYS) {
            reply.put(day, new JSONArray());
        }
        int i = 0;
        while (i < fixes.size()) {
            JSONObject first = fixes.get(i);
            int j = i + 1;
            while (j < fixes.size() && Places.meters(first.getDouble("lat"), first.getDouble("lng"),
                    fixes.get(j).getDouble("lat"), fixes.get(j).getDouble("lng")) <= SAME_PLACE_METERS) {
                j++;
            }
            long start = first.getLong("timeEpoc"), end = fixes.get(j - 1).getLong("timeEpoc");
            int day = daysBefore(start, now);
            if (end - start >= STOP_MS && day >= 0 && day < DAYS.length) {
                long minutes = (end - start) / 60000;
                reply.getJSONArray(DAYS[day]).put(new JSONObject().put("lat", first.getDouble("lat")).put("lng", first.getDouble("lng"))
                        .put("address", Places.nameOf(first.getDouble("lat"), first.getDouble("lng")))
                        .put("visitedDuration", (minutes / 60 > 0 ? minutes / 60 + "h " : "") + minutes % 60 + "m")
                        .put("timeInView", String.valueOf(minutes)).put("timeEpoc", start));
            }
            i = j;
        }
        return reply;
    }

    /** How many calendar days before now's day the time falls (0 = today). */
    static int daysBefore(long time, long now) {
        Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
        a.setTimeInMillis(time);
        b.setTimeInMillis(now);
        int days = 0;
        while (a.get(Calendar.YEAR) != b.get(Calendar.YEAR) || a.get(Calendar.DAY_OF_YEAR) != b.get(Calendar.DAY_OF_YEAR)) {
            if (a.after(b) || days > 400) {
                return -1;
            }
            a.add(Calendar.DAY_OF_YEAR, 1);
            days++;
        }
        return days;
    }
}
