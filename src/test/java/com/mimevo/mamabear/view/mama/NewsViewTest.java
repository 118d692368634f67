/*
 * Exercises the parent's news feed screen, NewsView, against the backend that AppTest provides.
 * Tests seed alerts on server, open the screen through home(), and read the feed's adapter rows as
 * NewsFeedItem objects; alertRows keeps only the alert rows in display order. They cover ordering
 * and per-child filtering, posting a message with a photo, failures from missing location or
 * network, state restore around the camera, the install-text row, the layout chosen for each alert
 * kind, and the empty-family registration prompt. feed and alertRows are static so lambdas here
 * and ParentShellTest can reuse them.
 */
package com.mimevo.mamabear.view.mama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import backend.BackendServer;

import com.mimevo.mamabear.AppTest;
import com.mimevo.mamabear.Networking.Types.UserAlert;
import com.mimevo.mamabear.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewsViewTest extends AppTest {
    /**
     * Second cub, attached to mama's family in family(); mama and bo are inherited.
     */
    BackendServer.User cy;

    @Override
    protected void family() throws Exception {
        super.family();
        cy = server.addCub(mama, "Cy", "5550000002", "", "blue", "");
    }

    NewsView home() throws Exception {
        signIn(mama.phone, "secret1");
        NewsView home = Robolectric.buildActivity(NewsView.class).setup().get();
        // The adapter is set once the first fetch returns; the isFinishing check also rules out a
        // screen that has already closed itself.
        waitFor(() -> feed(home).getAdapter() != null && !home.isFinishing());
        return home;
    }

    static ListView feed(NewsView home) {
        return (ListView) home.findViewById(R.id.NewsFeed);
    }

    /** The feed's alert rows, in order. */
    static List<UserAlert> alertRows(NewsView home) {
        // Header and other non-alert rows are skipped, so indexes in the result differ from
        // adapter positions.
        List<UserAlert> rows = new ArrayList<UserAlert>();
        ListView feed = feed(home);
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            NewsFeedItem item = (NewsFeedItem) feed.getAdapter().getItem(i);
            if (item.getNewsFeedType() == NewsFeedItem.NewsFeedType.ALERT) {
                rows.add(item.getAlert());
            }
        }
        return rows;
    }

    @Test
    public void theFamilyFeedListsAlertsNewestFirstAndOneChildShowsOnlyHers() throws Exception {
        family();
        // timeEpoc 1000 here and 2000 for cy's check-in, so cy's newer alert must come first.
        server.addAlert(bo, new JSONObject().put("alertTypeId", 12).put("description", "Bo wants to be picked up").put("timeEpoc", 1000));
        server.addAlert(cy, new JSONObject().put("alertTypeId", 17).put("description", "Cy checked in").put("emoji", "ALL_GOOD")
                .put("customMsg", "At the park").put("addressLine1", "1400 Williams Blvd").put("addressLine2", "").put("addressLine3", "")
                .put("timeEpoc", 2000));
        NewsView home = home();
        List<UserAlert> rows = alertRows(home);
        assertEquals(2, rows.size());
        // alertTypeId 17 with emoji ALL_GOOD must be read back as a check-in of that kind.
        assertEquals(UserAlert.AlertType.CHECK_IN, rows.get(0).type);
        assertEquals(UserAlert.CheckIn.ALL_GOOD, rows.get(0).checkInType);
        assertEquals("Bo wants to be picked up", rows.get(1).description);

        ListView drawer = (ListView) home.findViewById(R.id.list_slidermenu);
        openDrawer(home, R.id.drawer_layout, drawer);
        // Picking bo in the drawer narrows the same screen's feed, so alertRows is polled on home
        // rather than on a new activity.
        AppTest.<NavDrawerItem>tapRow(drawer, item -> item.getType() == NavDrawerItem.MenuItemType.CHILD && item.getUserId() == bo.id);
        waitFor(() -> alertRows(home).size() == 1);
        assertEquals(bo.id, alertRows(home).get(0).userId);
        // In a one-child feed a header row for that child sits at position 0, ahead of the alerts.
        NewsFeedItem header = (NewsFeedItem) feed(home).getAdapter().getItem(0);
        assertEquals(NewsFeedItem.NewsFeedType.HEADER, header.getNewsFeedType());
        assertEquals(bo.id, header.getUserId());
    }

    @Test
    public void theParentPostsAMessageWithAPhotoAndItTopsTheFeed() throws Exception {
        family();
        NewsView home = home();
        home.findViewById(R.id.statusEditText).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        type(home, R.id.statusEditText, "Dinner at six");
        // A picture from a picker that gives no file path is attached.
        android.net.Uri picture = galleryPicture();
        shadowOf(home.getContentResolver()).registerInputStream(picture, new java.io.FileInputStream(Gallery.path));
        Gallery.path = null;
        // Handed back with RESULT_OK under request code 728, the picked image must make the
        // thumbnail visible.
        home.onActivityResult(728, android.app.Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.thumbImageView).getVisibility());
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        // A second result under the same code, this time carrying a Bitmap in the data extra
        // rather than a URI.
        home.onActivityResult(728, android.app.Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // Posting uploads the media first and then waits for a location, which locationAt
        // supplies.
        tapMenu(home, R.id.menu_action);
        waitFor(() -> server.media.size() == 1);
        locationAt(39.7895, -89.6750);
        waitFor(() -> server.alerts().size() == 1);
        JSONObject posted = server.alerts().get(0);
        assertEquals(102, posted.getInt("alertTypeId"));
        assertEquals("Dinner at six", posted.getString("customMsg"));
        // The address line comes from reverse geocoding the coordinates supplied above.
        assertEquals("1400 Williams Blvd", posted.getString("addressLine1"));
        assertTrue(posted.getJSONObject("media").getString("scaledUrl").contains("/media/"));
        // Posting also sends exactly one fix for the parent.
        assertEquals(1, server.fixes(mama).size());
        // The new post must reach the feed as its only alert row, carrying the typed message.
        waitFor(() -> alertRows(home).size() == 1 && "Dinner at six".equals(alertRows(home).get(0).customMsg));
        waitForToast(context.getString(R.string.successful_check_in));
    }

    @Test
    public void postingWithLocationOffOrOfflineSaysWhatFailed() throws Exception {
        family();
        NewsView home = home();
        home.findViewById(R.id.statusEditText).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        type(home, R.id.statusEditText, "Hello");
        android.location.LocationManager manager = (android.location.LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        // With both providers off no location can be read: the error toast must show, the progress
        // dialog close, and nothing be posted.
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        tapMenu(home, R.id.menu_action);
        waitForToast(context.getString(R.string.read_location_error));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, server.alerts().size());

        // Offline, the post is told as failed and the wait ends.
        home.findViewById(R.id.statusEditText).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        type(home, R.id.statusEditText, "Hello");
        // A null active network makes the device look offline; GPS is switched back on so only the
        // network is missing.
        shadowOf((android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        tapMenu(home, R.id.menu_action);
        // A location is supplied so that the failure comes from the network and not from location.
        locationAt(39.7895, -89.6750);
        waitForToast(context.getString(R.string.checkin_failed));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, server.alerts().size());
    }

    @Test
    public void aSecondRefreshLeavesNoSpinnerAndAPhotoTakenWhileTheAppWasGoneIsAttached() throws Exception {
        family();
        signIn(mama.phone, "secret1");
        // Back on the screen before the first fetch ends.
        org.robolectric.android.controller.ActivityController<NewsView> shown = Robolectric.buildActivity(NewsView.class)
                .create().start().resume().pause().resume().visible();
        NewsView home = shown.get();
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing));

        // The camera, opened on a photo file as takePhoto does, writes the photo there.
        java.io.File file = java.io.File.createTempFile("photo", ".png");
        // imageUri is a static field of NewsView, set here to the file the photo is written to.
        NewsView.imageUri = android.net.Uri.fromFile(file);
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.FileOutputStream out = new java.io.FileOutputStream(file);
        photo.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The process is killed while the camera is open, and the screen is rebuilt on return.
        android.os.Bundle state = new android.os.Bundle();
        // The saved state must carry imageUri, since the static is cleared next to mimic losing
        // the process.
        shown.saveInstanceState(state);
        NewsView.imageUri = null;
        NewsView again = Robolectric.buildActivity(NewsView.class).setup(state).get();
        // Request code 730 with null data: the photo can only be found through the imageUri
        // restored from state.
        again.onActivityResult(730, android.app.Activity.RESULT_OK, null);
        assertEquals(android.view.View.VISIBLE, again.findViewById(R.id.thumbImageView).getVisibility());
    }

    @Test
    public void theInstallTextRowStaysUpOnADeviceWithoutMessaging() throws Exception {
        family();
        server.addAlert(bo, new JSONObject().put("alertTypeId", 25).put("description", "Bo has no location yet"));
        NewsView home = home();
        // With checkActivities(true) Robolectric throws when no activity resolves a started
        // intent, so a tap needing an absent messaging app must be handled without closing the
        // screen.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        ListView feed = feed(home);
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            NewsFeedItem item = (NewsFeedItem) feed.getAdapter().getItem(i);
            if (item.getNewsFeedType() == NewsFeedItem.NewsFeedType.ALERT && item.getAlert().type == UserAlert.AlertType.DEFAULT_NO_CUB_LOCATIONS) {
                // Only the row for alert type 25 is clicked; getView with no recycled view builds
                // it afresh.
                feed.getAdapter().getView(i, null, feed).performClick();
            }
        }
        assertFalse(home.isFinishing());
    }

    @Test
    public void eachAlertKindGetsItsRowAndTheSocialRowOpensTheFriendsList() throws Exception {
        family();
        server.addAlert(bo, new JSONObject().put("alertTypeId", 13).put("description", "Bo's Facebook account is no longer connected"));
        server.addAlert(bo, new JSONObject().put("alertTypeId", 5).put("description", "Bo has new friends")
                .put("socialFriends", new org.json.JSONArray().put(new JSONObject().put("name", "Zed").put("id", "1"))
                        .put(new JSONObject().put("name", "Amy").put("id", "2"))));
        server.addAlert(bo, new JSONObject().put("alertTypeId", 11).put("description", "Bo needs help"));
        server.addAlert(bo, new JSONObject().put("alertTypeId", 12).put("description", "Bo wants to be picked up"));
        server.addAlert(bo, new JSONObject().put("alertTypeId", 17).put("description", "Bo checked in").put("emoji", "XOXO")
                .put("addressLine1", "42 Maple St").put("addressLine2", "Springfield").put("addressLine3", ""));
        NewsView home = home();
        ListView feed = feed(home);
        List<android.view.View> rows = new ArrayList<android.view.View>();
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            if (((NewsFeedItem) feed.getAdapter().getItem(i)).getNewsFeedType() == NewsFeedItem.NewsFeedType.ALERT) {
                rows.add(feed.getAdapter().getView(i, null, feed));
            }
        }
        // Rows come out in reverse order of insertion: the check-in added last is row 0 and the
        // account row added first is row 4.
        assertEquals(5, rows.size());
        // Check-in: address lines, the third empty one hidden.
        assertEquals("42 Maple St", ((android.widget.TextView) rows.get(0).findViewById(R.id.tvAddressLine1)).getText().toString());
        // The empty addressLine3 is hidden with GONE, not left as a blank line.
        assertEquals(android.view.View.GONE, rows.get(0).findViewById(R.id.tvAddressLine3).getVisibility());
        // Pick-up is a plain text row, help an alert row.
        assertTrue(rows.get(1).findViewById(R.id.tvAlertIndicator) == null);
        assertTrue(rows.get(2).findViewById(R.id.tvAlertIndicator) != null);
        // New friends: the social row, which opens the list.
        assertTrue(rows.get(3).findViewById(R.id.tapTextView) != null);
        // The disconnected account: a config row.
        assertTrue(rows.get(4).findViewById(R.id.tvMessage) != null);

        // Clicking the social row must start FriendsAndFollowers with the alert type, 5, as an int
        // extra.
        rows.get(3).performClick();
        assertEquals(5, startedOf(home, com.mimevo.mamabear.view.mama.social.friendsAndFollowers.FriendsAndFollowers.class).getIntExtra("AlertType", 0));
    }

    @Test
    public void anEmptyFamilyIsAskedToRegisterAChild() throws Exception {
        // Only a parent and no family() call, so the feed has no child alerts and must offer the
        // registration row alone.
        mama = server.addParent("Ann Lee", "5551234567", "ann@example.com", "secret1");
        NewsView home = home();
        waitFor(() -> alertRows(home).size() == 1);
        assertEquals(UserAlert.AlertType.DEFAULT_REGISTRATION, alertRows(home).get(0).type);
        ListView feed = feed(home);
        // Clicks every alert row, of which there is only the registration row; that tap must start
        // SettingsAddChild.
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            if (((NewsFeedItem) feed.getAdapter().getItem(i)).getNewsFeedType() == NewsFeedItem.NewsFeedType.ALERT) {
                feed.getAdapter().getView(i, null, feed).performClick();
            }
        }
        startedOf(home, SettingsAddChild.class);
    }
}
