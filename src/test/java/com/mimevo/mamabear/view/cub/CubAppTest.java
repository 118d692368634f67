/*
 * Drives the child's side of the app under Robolectric: the navigation drawer of CubMainActivity,
 * the messages feed, the family map, and the home panel with its check-in, pickup, SOS, wallpaper
 * and family screens. Every test first builds the inherited family plus a second parent, dad, and
 * signs in as the child bo, so each screen runs as that child. Actions that need a location are
 * finished by handing the app a fix after the tap. Results are checked on BackendServer's alerts
 * and fixes, on the views, and on the intents the shadows record.
 */
package com.mimevo.mamabear.view.cub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import backend.BackendServer;

import com.google.android.gms.maps.SupportMapFragment;
import com.mimevo.mamabear.AppTest;
import com.mimevo.mamabear.LocationService;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.view.cub.fragment.CubNavigationDrawerFragment;
import com.mimevo.mamabear.view.welcome.WelcomeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CubAppTest extends AppTest {
    /**
     * A second adult created anew by every family() call, so each test has its own.
     */
    BackendServer.User dad;

    /**
     * Adds dad to the inherited family through familyId and then signs in with bo's phone and
     * dad's password. Every test here therefore acts as the child.
     */
    @Override
    protected void family() throws Exception {
        super.family();
        dad = server.addParent("Dad", "5550000009", "", "secret1");
        // The map test expects dad among the family's adults, which rests on this link to mama's
        // id.
        dad.familyId = mama.id;
        signIn(bo.phone, "secret1");
    }

    /**
     * Builds the family first, then takes CubMainActivity through setup() so it is resumed and
     * visible.
     */
    CubMainActivity home() throws Exception {
        family();
        return Robolectric.buildActivity(CubMainActivity.class).setup().get();
    }

    static ListView drawer(CubMainActivity home) {
        // The drawer fragment's root view is the ListView itself, so getView() is cast straight to
        // it.
        return (ListView) ((CubNavigationDrawerFragment) home.getFragmentManager().findFragmentById(R.id.cup_navigation_drawer)).getView();
    }

    static void choose(CubMainActivity home, int position) {
        ListView list = drawer(home);
        // performItemClick needs a row view, so one is made from the adapter for that position.
        // The position is passed as the row id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The condition is true at once, so this wait serves as a settling step after the click
        // before the caller looks at the result.
        waitFor(() -> true);
    }

    /** The texts of the messages feed, top first. */
    static List<String> feedTexts(CubMainActivity home) {
        List<String> texts = new ArrayList<String>();
        LinearLayout items = (LinearLayout) home.findViewById(R.id.itemLinearLayout);
        // Rows are read top to bottom. A row with a custom view reports that text rather than its
        // message text, and a row with neither is skipped, so the list can be shorter than the
        // child count.
        for (int i = 0; i < items.getChildCount(); i++) {
            View custom = items.getChildAt(i).findViewById(R.id.custom);
            View message = items.getChildAt(i).findViewById(R.id.messageTextView);
            if (custom != null) {
                texts.add(((TextView) custom).getText().toString());
            } else if (message != null) {
                texts.add(((TextView) message).getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void theDrawerOpensMessagesMapFeedbackAndLogsOut() throws Exception {
        CubMainActivity home = home();
        // Positions asserted here and used by choose() below: 0 Messages, 1 Map, 2 Feedback, 3
        // Home, 4 log out.
        assertEquals(5, drawer(home).getAdapter().getCount());
        assertEquals("Home", drawer(home).getAdapter().getItem(3));
        assertEquals("Messages", drawer(home).getAdapter().getItem(0));
        assertEquals("Messages", home.getActionBar().getTitle().toString());
        // The feed must exist before Back is pressed, because Back is tested from the messages
        // screen.
        waitFor(() -> home.findViewById(R.id.itemLinearLayout) != null);
        // Back from the messages screen moves the task to the back instead of finishing the
        // activity.
        home.onBackPressed();
        assertTrue(shadowOf(home).isTaskMovedToBack());

        choose(home, 1);
        assertEquals("Map", home.getActionBar().getTitle().toString());
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.cubMap) instanceof SupportMapFragment);

        // Kept so the test can check that Feedback, which only starts a chooser, leaves this
        // fragment in the container.
        android.app.Fragment map = home.getFragmentManager().findFragmentById(R.id.container);
        choose(home, 2);
        Intent feedback = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, feedback.getAction());
        // Feedback leaves the map on screen, so choosing the map again keeps it.
        choose(home, 1);
        assertTrue(map == home.getFragmentManager().findFragmentById(R.id.container));

        // The service is started first so that logging out has a running service to stop, which
        // the last assertion checks.
        home.startService(new Intent(home, LocationService.class));
        // Position 4 logs out. The authenticated flag is cleared, WelcomeView is started and
        // LocationService is stopped.
        choose(home, 4);
        assertFalse(prefs().getBoolean("authenticated", false));
        assertEquals(WelcomeView.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(LocationService.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void messagesListTheFamilysAndTheChildsOwnGoesOutOnTop() throws Exception {
        // The family is built before the alerts are added and the activity is built after them, so
        // its first load sees both alerts.
        family();
        // mama's alert is added before dad's. The expected feed puts dad's first, then mama's,
        // then the three built-in prompts.
        server.addAlert(mama, new JSONObject().put("alertTypeId", 102).put("description", "Ann checked in").put("customMsg", "Dinner at six"));
        server.addAlert(dad, new JSONObject().put("alertTypeId", 102).put("description", "Dad checked in").put("customMsg", "Running late")
                .put("emoji", "RED_HEART"));
        CubMainActivity home = Robolectric.buildActivity(CubMainActivity.class).setup().get();
        // Two server alerts plus three built-in prompts make five rows.
        waitFor(() -> feedTexts(home).size() == 5);
        assertEquals("[Running late, Dinner at six, " + context.getString(R.string.child_default_alert_photo) + ", "
                + context.getString(R.string.child_default_alert_location) + ", " + context.getString(R.string.child_default_alert_message) + "]",
                feedTexts(home).toString());
        // A check-in with a mood gets the emoji row, a plain message the text row.
        LinearLayout items = (LinearLayout) home.findViewById(R.id.itemLinearLayout);
        // Row 0 is dad's alert, which carries an emoji. Row 2 is a built-in prompt with plain
        // text.
        assertTrue(items.getChildAt(0).findViewById(R.id.emojiImageView) != null);
        assertTrue(items.getChildAt(2).findViewById(R.id.emojiImageView) == null);

        // The pickers open over the feed, which keeps the screen below the buttons.
        home.findViewById(R.id.textButton).performClick();
        home.findViewById(R.id.emojiButton).performClick();
        waitFor(() -> true);
        View feed = home.findViewById(R.id.scrollView);
        // After both pickers are open, the feed must still take more than half the height of the
        // message area.
        assertTrue(feed.getHeight() > home.findViewById(R.id.msgRelativeLayout).getHeight() / 2);

        // The child writes and sends.
        View status = home.findViewById(R.id.statusEditText);
        // One ACTION_UP at (5, 5) is delivered to the field, as a tap would be, before text is
        // typed into it.
        status.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        type(home, R.id.statusEditText, "At the library");
        tapMenu(home, R.id.action_send);
        // The send does not finish until a fix arrives, so one is supplied after the menu tap.
        locationAt(39.7984, -89.6469);
        // Two seeded alerts plus this one make three, which puts the new alert at index 2.
        waitFor(() -> server.alerts().size() == 3);
        JSONObject sent = server.alerts().get(2);
        // Type 17 is also what every mood check-in in the home panel test sends.
        assertEquals(17, sent.getInt("alertTypeId"));
        assertEquals("At the library", sent.getString("customMsg"));
        // Exactly one fix is recorded for bo from this send.
        assertEquals(1, server.fixes(bo).size());
        // The child's own message becomes the top row once the feed reloads.
        waitFor(() -> "At the library".equals(feedTexts(home).get(0)));

        // Sent while offline, the check-in is told as failed and the wait ends.
        status.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        type(home, R.id.statusEditText, "Home soon");
        // With no active network the device looks offline for the next send.
        shadowOf((android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapMenu(home, R.id.action_send);
        locationAt(39.7984, -89.6469);
        waitForToast(context.getString(R.string.checkin_failed));
        // The progress dialog must be closed after the failure, not left open.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        // A picture from a picker that gives no file path is attached as well.
        android.net.Uri picture = galleryPicture();
        // The picture's bytes are served through the content resolver from the file at
        // Gallery.path. The path is then cleared, so the screen can reach the image only through
        // its URI.
        shadowOf(home.getContentResolver()).registerInputStream(picture, new java.io.FileInputStream(Gallery.path));
        Gallery.path = null;
        // 728 is also the request code the add-child screen's library picker is started with, as
        // FamilyTest asserts.
        home.onActivityResult(728, android.app.Activity.RESULT_OK, new Intent().setData(picture));
        // A visible thumbnail shows that the picture was attached to the message.
        assertEquals(View.VISIBLE, home.findViewById(R.id.thumbImageView).getVisibility());
    }

    @Test
    public void theFamilyMapNamesWhereEachIsAndOffersToInviteTheGuardianWithoutAFix() throws Exception {
        family();
        // The controller is kept so the activity can be paused and resumed at the end.
        org.robolectric.android.controller.ActivityController<CubMainActivity> shown = Robolectric.buildActivity(CubMainActivity.class).setup();
        CubMainActivity home = shown.get();
        // Only mama gets a fix here, which leaves dad as the one adult without one.
        server.addFix(mama, 39.7990, -89.6440, 20, System.currentTimeMillis());
        choose(home, 1);
        SupportMapFragment map = (SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.cubMap);
        waitFor(() -> !map.getMap().getMarkers().isEmpty());
        // mama's marker uses her phone number as its snippet.
        assertEquals(mama.phone, map.getMap().getMarkers().get(0).getSnippet());
        LinearLayout unconnected = (LinearLayout) home.findViewById(R.id.unconnectedParentContainer);
        // dad has no fix, so he is the single entry in the unconnected list.
        waitFor(() -> unconnected.getChildCount() == 1);
        assertEquals("Dad", ((TextView) unconnected.getChildAt(0).findViewById(R.id.guardianName)).getText().toString());
        unconnected.getChildAt(0).performClick();
        // Confirming the dialog sends an SMS invitation. The intent is checked for dad's number
        // and a body that names him.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent sms = shadowOf(home).getNextStartedActivity();
        assertEquals(dad.phone, sms.getStringExtra("address"));
        assertTrue(sms.getStringExtra("sms_body").contains("Dad"));

        // Once every adult has a fix, the invitation goes and both show.
        server.addFix(dad, 39.8000, -89.6450, 20, System.currentTimeMillis());
        // Going to Messages and back rebuilds the map, so it loads both fixes.
        choose(home, 0);
        choose(home, 1);
        // Looked up again after the switch instead of reusing the earlier reference.
        SupportMapFragment again = (SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.cubMap);
        waitFor(() -> again.getMap().getMarkers().size() == 2);
        waitFor(() -> home.findViewById(R.id.unconnectedParentContainer).getVisibility() == View.GONE);

        // Back on the screen, the refresh draws each adult once.
        shown.pause().resume();
        // A fixed 1.5 second wall-clock wait, polled through waitFor, gives the refresh after
        // resume time to run.
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        // Still two markers, so the refresh did not draw a second set over the first.
        assertEquals(2, again.getMap().getMarkers().size());
    }

    @Test
    public void theHomePanelSendsMoodsPickupAndSosAndKeepsTheWallpaper() throws Exception {
        CubMainActivity home = home();
        // Position 3 starts CubHomeView. The panel is built from the intent the main activity
        // started.
        choose(home, 3);
        CubHomeView panel = Robolectric.buildActivity(CubHomeView.class, startedOf(home, CubHomeView.class)).setup().get();
        panel.findViewById(R.id.ibCubHVCheckin).performClick();
        Intent checkIn = shadowOf(panel).getNextStartedActivity();
        CubCheckInView moods = Robolectric.buildActivity(CubCheckInView.class, checkIn).setup().get();
        // A device that writes decimals with a comma still sends its fixes.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        // Clicks are awaited one by one until there are i + 1 alerts, so server.alerts() holds the
        // moods in button order.
        int[] buttons = {R.id.allGoodImageButton, R.id.boredImageButton, R.id.ummImageButton, R.id.soMadImageButton, R.id.iCouldCryImageButton,
                R.id.omgImageButton, R.id.uhOhImageButton, R.id.xoxoImageButton, R.id.exhaustedImageButton};
        for (int i = 0; i < buttons.length; i++) {
            final int expected = i + 1;
            moods.findViewById(buttons[i]).performClick();
            // Like the message send, each mood send waits for a fix.
            locationAt(39.7984, -89.6469);
            waitFor(() -> server.alerts().size() == expected);
            assertEquals(17, server.alerts().get(i).getInt("alertTypeId"));
            assertTrue(server.alerts().get(i).has("emoji"));
        }
        List<String> emoji = new ArrayList<String>();
        for (JSONObject alert : server.alerts()) {
            emoji.add(alert.getString("emoji"));
        }
        // Nine distinct emoji values mean no two buttons send the same mood.
        assertEquals(9, new java.util.HashSet<String>(emoji).size());
        // Under the German default locale 39.7984 would be written as 39,7984. Reading back
        // 39.7984 shows the fix reached the server in a form it could parse.
        assertEquals(39.7984, server.fixes(bo).get(0).getDouble("lat"), 1e-6);

        panel.findViewById(R.id.ibCubHVComeGetMe).performClick();
        locationAt(39.8120, -89.6420);
        waitFor(() -> server.alerts().size() == 10);
        // Index 9 is the tenth alert: nine moods, then this pickup request, type 12, whose
        // description is built from the address of the fix.
        assertEquals(12, server.alerts().get(9).getInt("alertTypeId"));
        assertEquals("Bo wants to be picked up from 42 Maple St, Springfield, IL 62702", server.alerts().get(9).getString("description"));
        panel.findViewById(R.id.ibCubHVSOS).performClick();
        locationAt(39.8120, -89.6420);
        waitFor(() -> server.alerts().size() == 11);
        // SOS follows as the eleventh alert, type 11.
        assertEquals(11, server.alerts().get(10).getInt("alertTypeId"));

        panel.findViewById(R.id.wallPaperImageButton).performClick();
        CubWallPaperView wallpaper = Robolectric.buildActivity(CubWallPaperView.class, shadowOf(panel).getNextStartedActivity()).setup().get();
        // The third wallpaper button selects orange_wall. A new CubHomeView reading it back shows
        // the choice was stored, not only applied to the open panel.
        wallpaper.findViewById(R.id.paperImageButton3).performClick();
        CubHomeView again = Robolectric.buildActivity(CubHomeView.class).setup().get();
        assertEquals(R.drawable.orange_wall, shadowOf(again.findViewById(R.id.cubActivityRelativeLayout).getBackground()).getCreatedFromResId());

        // A photo from the gallery becomes the wallpaper too.
        android.net.Uri picture = galleryPicture();
        // On the upload dialog the negative button picks the gallery and the positive one, used
        // below, the camera.
        wallpaper.findViewById(R.id.uploadImageButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        Intent picker = shadowOf(wallpaper).getNextStartedActivityForResult().intent;
        // The picker's result comes back with the picture's URI as its data.
        shadowOf(wallpaper).receiveResult(picker, android.app.Activity.RESULT_OK,
                new Intent().setData(picture));
        CubHomeView third = Robolectric.buildActivity(CubHomeView.class).setup().get();
        // A bitmap background instead of a resource drawable shows that the gallery photo took
        // effect.
        assertTrue(third.findViewById(R.id.cubActivityRelativeLayout).getBackground() instanceof android.graphics.drawable.BitmapDrawable);
        // So does a photo from the camera, which writes it to the media entry it is given.
        wallpaper.findViewById(R.id.paperImageButton3).performClick();
        // Registers Gallery as the provider for the "media" authority, so the camera is given an
        // entry it can write to.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The orange wallpaper was chosen again just before this, so a background not made from
        // orange_wall can only come from the camera photo.
        wallpaper.findViewById(R.id.uploadImageButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent camera = shadowOf(wallpaper).getNextStartedActivityForResult().intent;
        // The camera result carries no data intent, so the image is read from the media entry
        // handed to the camera.
        shadowOf(wallpaper).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        CubHomeView fourth = Robolectric.buildActivity(CubHomeView.class).setup().get();
        assertTrue(R.drawable.orange_wall != shadowOf(fourth.findViewById(R.id.cubActivityRelativeLayout).getBackground()).getCreatedFromResId());

        panel.findViewById(R.id.familyImageButton).performClick();
        Intent family = shadowOf(panel).getNextStartedActivity();
        assertEquals(CubFamilyView.class.getName(), family.getComponent().getClassName());
        // bo's own fix, with accuracy 25, is added before the family view opens.
        server.addFix(bo, 39.7990, -89.6440, 25, System.currentTimeMillis());
        CubFamilyView view = Robolectric.buildActivity(CubFamilyView.class, family).setup().get();
        SupportMapFragment familyMap = (SupportMapFragment) view.getSupportFragmentManager().findFragmentById(R.id.mamabearMap);
        // The fix is drawn as a circle whose radius equals its accuracy, 25.
        waitFor(() -> familyMap.getMap().getCircles().stream().anyMatch(c -> c.getRadius() == 25));
    }
}
