/*
 * Checks against BackendServer that AlertProcessor turns a child's successive location fixes into
 * arrival, departure, restricted-place and speeding alerts, each raised once and not on every fix.
 * It also checks that the parent's feed returns those alerts. A second test checks that the
 * child's stored place flags follow deletions on the server, both on an explicit refresh and on
 * the next sign-in. Both tests begin with homeAndArcade, which signs the parent in and assigns the
 * two places.
 */
package com.mimevo.mamabear.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mimevo.mamabear.AppTest;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.Networking.Types.UserAlert;
import com.mimevo.mamabear.dto.Location;
import com.mimevo.mamabear.util.AlertsUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertProcessorTest extends AppTest {

    static Location fix(double lat, double lng, double metersPerSecond) {
        // Builds the app's own Location, whose fields are all strings: seven-decimal coordinates,
        // the current time with its zone, accuracy 10 and the speed in metres per second.
        Location fix = new Location();
        fix.setLat(String.format("%.7f", lat));
        fix.setLng(String.format("%.7f", lng));
        fix.setDateTime(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz").format(new java.util.Date()));
        fix.setAccuracy("10");
        fix.setSpeed(String.valueOf(metersPerSecond));
        return fix;
    }

    List<String> descriptions() {
        List<String> seen = new ArrayList<String>();
        for (JSONObject alert : server.alerts()) {
            // Joins each alert's alertTypeId and description into one string, so a single
            // comparison checks type, text and order together.
            seen.add(alert.optInt("alertTypeId") + " " + alert.optString("description"));
        }
        return seen;
    }

    /** Bo's family, with Home as his safe place and the arcade as a restricted one. */
    MbServices homeAndArcade() throws Exception {
        signedInFamily();
        MbServices parent = new MbServices(context);
        // Home gets a 150 m radius and the arcade 100 m; the fixes below are judged against these.
        parent.updateUserAlertAssignments(bo.id, "SAFE_PLACE", place("Home", 39.8120, -89.6420, 150));
        parent.updateUserAlertAssignments(bo.id, "RESTRICTED_PLACE", place("Arcade", 39.8300, -89.6300, 100));
        return parent;
    }

    @Test
    public void aChildsFixesRaiseArrivalDepartureRestrictedAndSpeedAlertsOncePerInterval() throws Exception {
        homeAndArcade();
        // Sets a driving alert with a limit of 55 for the child that notifies the parent, calling
        // the REST endpoint directly while the parent's session is current.
        com.mimevo.mamabear.util.WSUtil.callRestWS(context, prefs().getString("webServiceURL", "") + "/userAlertAssignment/updateAlerts",
                new JSONObject().put("type", "DRIVING").put("alertStatus", 1).put("speedLimit", "55")
                        .put("cubUserId", new JSONArray().put(bo.id)).put("notifyTo", new JSONArray().put(mama.id)));

        // The child's device logs in and keeps its assignments.
        signIn(bo.phone, "secret1");
        // Built after the child's sign-in, so the processor works with the assignments that
        // sign-in stored.
        AlertProcessor processor = new AlertProcessor(context);
        processor.evaluateAndCreateAlerts(fix(39.8000, -89.6420, 0));   // away from home: nothing yet
        // 39.8125 is 0.0005 degrees north of home; at about 111 km per degree of latitude that is
        // about 56 m.
        processor.evaluateAndCreateAlerts(fix(39.8125, -89.6420, 0));   // 56 m from home: inside its 150 m
        processor.evaluateAndCreateAlerts(fix(39.8121, -89.6421, 0));   // still home: no repeat
        processor.evaluateAndCreateAlerts(fix(39.8300, -89.6301, 0));   // left home, at the arcade
        processor.evaluateAndCreateAlerts(fix(39.8301, -89.6300, 0));   // still there: within the interval
        // Speeds are in metres per second and 1 m/s is about 2.237 MPH: 24 m/s is 53.7 MPH, 30 m/s
        // is 67.1 MPH, which the description rounds to 67.
        processor.evaluateAndCreateAlerts(fix(39.7000, -89.6000, 24));  // 53.7 MPH: under the limit
        processor.evaluateAndCreateAlerts(fix(39.7100, -89.6000, 30));  // 67 MPH
        processor.evaluateAndCreateAlerts(fix(39.7200, -89.6000, 31));  // again, within the interval
        // Exactly four alerts in this order: the second fix at home, the second at the arcade and
        // the second over the limit add nothing.
        assertEquals("[3 Bo arrived at Home, 3 Bo left Home, 4 Bo is at the restricted place Arcade, "
                + "1 Bo is driving at 67 MPH (limit 55 MPH)]", descriptions().toString());

        // The parent sees them in her feed.
        signIn(mama.phone, "secret1");
        // An empty id array; the first entry is the driving alert, the last one raised.
        ArrayList<UserAlert> feed = new MbServices(context).getAlerts(new long[0]);
        assertEquals(UserAlert.AlertType.DRIVING, feed.get(0).type);
        assertEquals(4, feed.size());

        // A fresh fix inside a restricted place counts; one an hour old does not.
        Location old = fix(39.8300, -89.6301, 0);
        // Dated 3,600,000 ms, one hour, before now.
        old.setDateTime(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() - 3600000)));
        // The same point and radius for both, so only the age separates the fresh location fix
        // that counts from the old one that does not.
        assertTrue(AlertsUtil.isCubInRestrictedPlace(fix(39.8300, -89.6301, 0), 39.8300, -89.6300, 100));
        assertFalse(AlertsUtil.isCubInRestrictedPlace(old, 39.8300, -89.6300, 100));
    }

    @Test
    public void placesRemovedOnTheServerStopBeingEnforcedAtTheRefreshAndAtTheNextLogin() throws Exception {
        MbServices parent = homeAndArcade();
        signIn(bo.phone, "secret1");
        // The child's sign-in stored a flag for the assigned safe place.
        assertTrue(prefs().getBoolean("hasSafePlaceAlertAssignment", false));

        parent.deleteAlertDefinition(bo.id, parent.getAlertDefinitions(bo.id, "SAFE_PLACE", "safePlaceList").get(0).id);
        // Refreshes from the server without signing in again: the safe-place flag clears while the
        // restricted one stays, as only the safe place was deleted.
        AlertsUtil.getAndUpdateAlertAssignmentValues(context);
        assertFalse(prefs().getBoolean("hasSafePlaceAlertAssignment", true));
        assertTrue(prefs().getBoolean("hasRestrictedPlaceAlertAssignment", false));

        parent.deleteAlertDefinition(bo.id, parent.getAlertDefinitions(bo.id, "RESTRICTED_PLACE", "restrictedPlaceList").get(0).id);
        // No explicit refresh this time: signing in again is what clears the restricted-place
        // flag.
        signIn(bo.phone, "secret1");
        assertFalse(prefs().getBoolean("hasRestrictedPlaceAlertAssignment", true));
    }
}
