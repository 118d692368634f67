/*
 * Drives the parent's map screen under Robolectric against the backend server object that AppTest
 * provides. Each test seeds family members and location fixes on server, then signs the parent in
 * through map(), which builds MapView and blocks until markers appear. The tests then inspect the
 * GoogleMap held by the screen's MapFragment, which googleMap and markers read afresh on every
 * call so waits can poll them. Tests cover marker snippets and accuracy circles, camera framing,
 * the map type buttons, single-child filtering through the drawer, the details dialog reached by
 * tapping a marker, check-in requests and sharing, the subscriber-only history of earlier days,
 * and the lost-connection notice.
 */
package com.mimevo.mamabear.view.mama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.mimevo.mamabear.AppTest;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.view.mama.settings.CubDetailsDialog;
import com.mimevo.mamabear.view.mama.settings.NotSubscribedDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest extends AppTest {
    /**
     * Second cub, attached to mama's family in family(); mama and bo are inherited and used as
     * they stand.
     */
    BackendServer.User cy;
    /**
     * Captured once when the class loads, so every fix time in these tests is an offset from one
     * instant rather than from a clock that moves while a test runs.
     */
    static final long NOW = System.currentTimeMillis();

    @Override
    protected void family() throws Exception {
        // The inherited setup must run first so that mama exists before cy is added under her.
        super.family();
        cy = server.addCub(mama, "Cy", "5550000002", "", "blue", "");
    }

    /** The parent's map, signed in, once her family's fixes are shown. */
    MapView map(int currentUserId) throws Exception {
        signIn(mama.phone, "secret1");
        // The stored currentUserId picks whose fixes the screen shows: tests pass 0 to see the
        // whole family and a cub id to see one child, as the history test does with bo.id.
        prefs().edit().putInt("currentUserId", currentUserId).commit();
        // setup() takes the activity through create, start and resume, so the map fragment exists
        // before markers are polled.
        MapView map = Robolectric.buildActivity(MapView.class).setup().get();
        // Loading is asynchronous, so this blocks until at least one marker is drawn; callers that
        // need more markers wait again on their own count.
        waitFor(() -> !markers(map).isEmpty());
        return map;
    }

    static GoogleMap googleMap(MapView map) {
        // The fragment is looked up on every call rather than cached, so the helper works for any
        // MapView instance a test builds.
        return ((MapFragment) map.getFragmentManager().findFragmentById(R.id.mamabearHomeMap)).getMap();
    }

    static List<Marker> markers(MapView map) {
        // Copies the markers into a new list so callers can index it while the map keeps changing
        // underneath.
        return new ArrayList<Marker>(googleMap(map).getMarkers());
    }

    @Test
    public void eachChildShowsInHerColourWithHerAccuracyAndTheMapTypeButtonsSwitch() throws Exception {
        family();
        // bo's fix has accuracy 30 and is one minute old; cy's below has accuracy 12 and is two
        // minutes old.
        server.addFix(bo, 39.7990, -89.6440, 30, NOW - 60000);
        server.addFix(cy, 39.8120, -89.6420, 12, NOW - 120000);
        MapView map = map(0);
        waitFor(() -> markers(map).size() == 2);
        // The assertions here rely on bo's marker and circle coming first; the snippet holds the
        // child's phone.
        assertEquals("5550000001", markers(map).get(0).getSnippet());
        // The circle radius equals the fix accuracy in metres, 30 for bo, compared with zero
        // tolerance.
        assertEquals(30, googleMap(map).getCircles().get(0).getRadius(), 0);
        // Two children far apart: the camera fits both.
        double lat = googleMap(map).getCameraPosition().target.latitude;
        // A camera centred on either child alone would sit at 39.7990 or 39.8120; a latitude
        // strictly between them shows both are framed.
        assertTrue(lat > 39.7990 && lat < 39.8120);

        map.findViewById(R.id.ibMapTypeSatellite).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, googleMap(map).getMapType());
        map.findViewById(R.id.ibMapTypeHybrid).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, googleMap(map).getMapType());

        // One child chosen in the drawer: only her marker.
        ListView drawer = (ListView) map.findViewById(R.id.list_slidermenu);
        openDrawer(map, R.id.drawer_layout, drawer);
        // Tapping cy's row changes what the next MapView shows, so a fresh activity is built below
        // instead of reusing map.
        AppTest.<NavDrawerItem>tapRow(drawer, item -> item.getType() == NavDrawerItem.MenuItemType.CHILD && item.getUserId() == cy.id);
        MapView cyMap = Robolectric.buildActivity(MapView.class).setup().get();
        waitFor(() -> markers(cyMap).size() == 1);
        assertEquals("5550000002", markers(cyMap).get(0).getSnippet());
    }

    @Test
    public void tappingAChildOpensHerDetailsNamedBySafePlaceOrAddress() throws Exception {
        family();
        // Both fixes have accuracy 20 and the same age, so only the safe place tells the two
        // details dialogs apart.
        server.addFix(bo, 39.79905, -89.64405, 20, NOW - 60000);
        server.addFix(cy, 39.8121, -89.6421, 20, NOW - 60000);
        // A safe place about 60 m from Bo; none near Cy.
        MapView map = map(0);
        waitFor(() -> markers(map).size() == 2);
        // Assigns bo a safe place of radius 200 through the app's own networking class; bo's fix
        // about 60 m from its centre lies inside it, so his details must show the place name,
        // while cy gets a reverse-geocoded street address.
        new com.mimevo.mamabear.Networking.MbServices(context).updateUserAlertAssignments(bo.id, "SAFE_PLACE", place("School", 39.7995, -89.6443, 200));

        assertEquals("School", detailsAddress(map, markers(map).get(0)));
        assertEquals("42 Maple St, Springfield, IL 62702", detailsAddress(map, markers(map).get(1)));
    }

    /**
     * Clicks the marker, finds the details dialog it started, builds that dialog, waits for the
     * address lookup to finish, checks the child's name against the marker, and returns the shown
     * address.
     */
    String detailsAddress(MapView map, Marker marker) {
        googleMap(map).clickMarker(marker);
        Intent details = shadowOf(map).getNextStartedActivity();
        // The map may start other screens first, so intents are drained until the details one; the
        // loop assumes such an intent exists.
        while (!details.getComponent().getClassName().equals(CubDetailsDialog.class.getName())) {
            details = shadowOf(map).getNextStartedActivity();
        }
        CubDetailsDialog dialog = Robolectric.buildActivity(CubDetailsDialog.class, details).setup().get();
        TextView address = (TextView) dialog.findViewById(R.id.tvLastLocationAdress);
        // The field shows the reverse-geocoding placeholder string until the lookup ends, so the
        // wait compares against that resource text.
        waitFor(() -> !address.getText().toString().equals(context.getString(R.string.reverse_geocoding_address)));
        // The marker snippet carries the child's phone, which picks the expected name for the
        // dialog header.
        assertEquals(marker.getSnippet().equals(bo.phone) ? "Bo" : "Cy", ((TextView) dialog.findViewById(R.id.tvCubName)).getText().toString());
        return address.getText().toString();
    }

    @Test
    public void fromTheDetailsTheParentRequestsACheckInAndSharesHerLocation() throws Exception {
        family();
        server.addFix(bo, 39.7990, -89.6440, 20, NOW - 60000);
        MapView map = map(0);
        // With only bo given a fix, the single marker is his.
        googleMap(map).clickMarker(markers(map).get(0));
        Intent details = shadowOf(map).getNextStartedActivity();
        while (!details.getComponent().getClassName().equals(CubDetailsDialog.class.getName())) {
            details = shadowOf(map).getNextStartedActivity();
        }
        CubDetailsDialog dialog = Robolectric.buildActivity(CubDetailsDialog.class, details).setup().get();
        // The send-message button opens a plain Dialog whose request button asks the child to
        // check in; the server must record the request with bo's id.
        dialog.findViewById(R.id.bSendMessage).performClick();
        Dialog messages = ShadowDialog.getLatestDialog();
        messages.findViewById(R.id.requestCheckInButton).performClick();
        waitForToast(context.getString(R.string.check_in_request_success));
        assertEquals(bo.id, server.checkInRequests.get(0).getInt("cubUserId"));

        // Share is found on the same latest dialog and needs a location, which locationAt supplies
        // after the tap.
        ShadowDialog.getLatestDialog().findViewById(R.id.shareButton).performClick();
        locationAt(39.7984, -89.6469);
        waitFor(() -> server.shares.size() == 1);
        JSONObject share = server.shares.get(0);
        // The posted address comes from reverse geocoding the coordinates supplied just above.
        assertEquals("326 S 7th St, Springfield, IL 62701", share.getString("address"));
        // cubUserId is sent as a JSON array holding only bo's id.
        assertEquals("[" + bo.id + "]", share.getJSONArray("cubUserId").toString());
        waitForToast("Location shared successfully!");
        // The share must go through without any Google authorization being recorded.
        assertEquals("[]", server.googleAuthorizations.toString());

        // A share the server refuses is not announced as done.
        prefs().edit().putString("mamaPassword", "wrong1").commit();
        // Clears recorded toasts so the null check below sees only toasts from the refused share.
        ShadowToast.reset();
        ShadowDialog.getLatestDialog().findViewById(R.id.shareButton).performClick();
        locationAt(39.7984, -89.6469);
        // Failure gives no event to wait for, so the test waits a fixed second before checking
        // that no toast appeared and the share count stayed at 1.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(null, toastText());
        assertEquals(1, server.shares.size());
    }

    @Test
    public void earlierDaysAreForSubscribersWhoSeeTheStopsOfThatDay() throws Exception {
        family();
        // Noon, so that the day's fixes stay within that day whatever the hour now.
        java.util.Calendar noon = java.util.Calendar.getInstance();
        // Stepping back a day before setting the hour keeps the result in the past even shortly
        // after midnight.
        noon.add(java.util.Calendar.DATE, -1);
        noon.set(java.util.Calendar.HOUR_OF_DAY, 12);
        long yesterday = noon.getTimeInMillis();
        // Yesterday Bo stayed 20 minutes at the library, passed the park, then stayed 10 minutes at home.
        server.addFix(bo, 39.7984, -89.6469, 10, yesterday);
        server.addFix(bo, 39.7985, -89.6470, 10, yesterday + 20 * 60000);
        server.addFix(bo, 39.7895, -89.6750, 10, yesterday + 30 * 60000);
        server.addFix(bo, 39.8120, -89.6420, 10, yesterday + 40 * 60000);
        server.addFix(bo, 39.8121, -89.6421, 10, yesterday + 50 * 60000);
        // A current fix one minute old, so map(bo.id) has a marker to wait for.
        server.addFix(bo, 39.8200, -89.6500, 10, NOW - 60000);
        MapView map = map(bo.id);

        // Tapping this day button while the parent is unpaid must open NotSubscribedDialog instead
        // of loading history.
        map.findViewById(R.id.day_of_month_6).performClick();
        Intent upsell = startedOf(map, NotSubscribedDialog.class);
        NotSubscribedDialog dialog = Robolectric.buildActivity(NotSubscribedDialog.class, upsell).setup().get();
        dialog.findViewById(R.id.tvSubscribe).performClick();
        assertEquals("com.mimevo.mamabear.view.purchase.SubscriptionView", shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());

        // 30 × 24 × 3600 × 1000 = 2,592,000,000 ms exceeds the int range, so the 30L makes the
        // product a long.
        server.setPaidThrough(mama, NOW + 30L * 24 * 3600 * 1000);
        // A colour the app does not know is drawn as red.
        bo.color = "teal";
        MapView paid = map(bo.id);
        paid.findViewById(R.id.day_of_month_6).performClick();
        // Two markers, one per stop; the pass at +30 minutes gets none.
        waitFor(() -> markers(paid).size() == 2);
        assertEquals("326 S 7th St, Springfield, IL 62701", markers(paid).get(0).getTitle());
        // The snippet is the stop's length, 20 minutes from the fixes at +0 and +20.
        assertEquals("20m", markers(paid).get(0).getSnippet());
    }

    @Test
    public void aChildSilentForOverTwelveHoursIsReportedOnceAWhile() throws Exception {
        family();
        // bo's last fix is 13 hours old, past twelve; cy's is 11 hours, within it; mama's is 13
        // hours old yet she must not be listed, so only children count.
        server.addFix(bo, 39.7990, -89.6440, 20, NOW - 13L * 3600 * 1000);
        server.addFix(cy, 39.8120, -89.6420, 20, NOW - 11L * 3600 * 1000);
        server.addFix(mama, 39.8000, -89.6500, 20, NOW - 13L * 3600 * 1000);
        MapView map = map(0);
        Intent lost = startedOf(map, LostConnectionView.class);
        // CubArray carries the names of the silent children, only bo here.
        assertEquals("[Bo]", lost.getStringArrayListExtra("CubArray").toString());
        LostConnectionView view = Robolectric.buildActivity(LostConnectionView.class, lost).setup().get();
        assertTrue(((TextView) view.findViewById(R.id.tvHeader)).getText().toString().contains("Bo"));

        // Not again within the threshold.
        MapView again = map(0);
        // Drains every intent the second screen started and fails if any is the lost-connection
        // view, so the notice is not repeated.
        for (Intent next; (next = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertTrue(!next.getComponent().getClassName().equals(LostConnectionView.class.getName()));
        }
    }
}
