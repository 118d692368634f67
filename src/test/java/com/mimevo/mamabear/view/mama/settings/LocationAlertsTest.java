/*
 * Robolectric tests that drive a child's location and driving alert settings end to end against
 * the fake backend that AppTest provides. A test signs the family in, seeds places through
 * MbServices, and opens the list screen for Bo. It then taps rows to get the Intent the list would
 * start and builds that editor from it by hand, because Robolectric starts no activity on its own.
 * Results are read back from the server through places(). list() and tapRowOf() are called again
 * after each save, so every reopened editor gets an Intent built from the server's current data.
 */
package com.mimevo.mamabear.view.mama.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mimevo.mamabear.AppTest;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.Networking.Types.AlertDefinition;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.view.mama.settings.drivingAlerts.SettingsDrivingAlerts;
import com.mimevo.mamabear.view.mama.settings.locationAlerts.RestrictedPlaceAlertAssignments;
import com.mimevo.mamabear.view.mama.settings.locationAlerts.SafePlaceAlertAssignments;
import com.mimevo.mamabear.view.mama.settings.locationAlerts.SettingsLocationAlerts;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationAlertsTest extends AppTest {
    /**
     * Builds the extras the settings screens read to know which child they edit, here always Bo
     * with a fixed display name.
     */
    Intent forBo() {
        return new Intent().putExtra("selectedCubUserId", bo.id).putExtra("selectedCubPhoneNumber", bo.phone).putExtra("selectedCubName", "Bo");
    }

    /**
     * Builds and sets up the list activity and waits for the server load to finish. The restricted
     * layout has at least its add row once loaded, even with no restricted places, so a child
     * count above zero marks the end of the load.
     */
    SettingsLocationAlerts list() {
        SettingsLocationAlerts list = Robolectric.buildActivity(SettingsLocationAlerts.class, forBo()).setup().get();
        waitFor(() -> ((LinearLayout) list.findViewById(R.id.restrictedPlaceLinearLayout)).getChildCount() > 0);
        return list;
    }

    /**
     * Clicks one child row of a list layout and returns the Intent the activity started in
     * response, or null if the click started nothing. Place rows come first, then the add row, so
     * with one safe place row 1 is "add new".
     */
    static Intent tapRowOf(Activity list, int layoutId, int row) {
        ((LinearLayout) list.findViewById(layoutId)).getChildAt(row).performClick();
        // getNextStartedActivity also removes the Intent from the shadow's queue, so each tap is
        // read exactly once.
        return shadowOf(list).getNextStartedActivity();
    }

    /** The user leaves the address field for the name field, which looks the address up. */
    static void leaveAddress(Activity screen, int addressId, int nameId) {
        // Focus has to sit on the address field first, so that moving it to the name field is a
        // real focus loss on the address.
        screen.findViewById(addressId).requestFocus();
        screen.findViewById(nameId).requestFocus();
    }

    /**
     * Runs every task already posted to the main looper, such as a toast or a dialog click
     * handler, before the test asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theListShowsTheChildsPlacesEachOpeningItsEditor() throws Exception {
        // Two places are seeded before the list opens, so the list shows them from its first load.
        signedInFamily();
        new MbServices(context).updateUserAlertAssignments(bo.id, "SAFE_PLACE", place("Home", 39.8120, -89.6420, 150));
        new MbServices(context).updateUserAlertAssignments(bo.id, "RESTRICTED_PLACE", place("Arcade", 39.8300, -89.6300, 100));
        SettingsLocationAlerts list = list();
        LinearLayout safe = (LinearLayout) list.findViewById(R.id.safePlaceLinearLayout);
        assertEquals(2, safe.getChildCount());
        // Rows are TextViews whose text starts with a tab, so the comparison includes it.
        assertEquals("\tHome", ((TextView) safe.getChildAt(0)).getText().toString());
        assertEquals("\t" + context.getString(R.string.add_new), ((TextView) safe.getChildAt(1)).getText().toString());
        Intent home = tapRowOf(list, R.id.safePlaceLinearLayout, 0);
        assertEquals(SafePlaceAlertAssignments.class.getName(), home.getComponent().getClassName());
        assertEquals("Home", home.getStringExtra("safePlaceNameVal"));
        // A fresh list is built because the one above has already given its started Intent to
        // tapRowOf.
        Intent arcade = tapRowOf(list(), R.id.restrictedPlaceLinearLayout, 0);
        assertEquals(RestrictedPlaceAlertAssignments.class.getName(), arcade.getComponent().getClassName());
    }

    @Test
    public void aNewSafePlaceIsCheckedLookedUpSavedEditedAndDeleted() throws Exception {
        signedInFamily();
        new MbServices(context).updateUserAlertAssignments(bo.id, "SAFE_PLACE", place("Library", 39.7984, -89.6469, 200));
        // The library is the only safe place, so row 1 is the add row and the Intent opens an
        // empty editor.
        Intent add = tapRowOf(list(), R.id.safePlaceLinearLayout, 1);
        SafePlaceAlertAssignments editor = Robolectric.buildActivity(SafePlaceAlertAssignments.class, add).setup().get();
        // Each save attempt in turn checks the name, then the address, then whether the address
        // was verified, and it reports only the first failure as a toast.
        editor.findViewById(R.id.btnSaveLayout).performClick();
        idle();
        assertEquals(context.getString(R.string.safe_place_error_blank_name), toastText());
        type(editor, R.id.safePlaceNameEditText, "School");
        editor.findViewById(R.id.btnSaveLayout).performClick();
        idle();
        assertEquals(context.getString(R.string.safe_place_error_blank_address), toastText());
        type(editor, R.id.safePlaceAddressEditText, "1 lincoln way");
        editor.findViewById(R.id.btnSaveLayout).performClick();
        idle();
        assertEquals(context.getString(R.string.safe_place_error_verify_address), toastText());

        // The Places lookup asks, and yes fills the address and moves the pin.
        leaveAddress(editor, R.id.safePlaceAddressEditText, R.id.safePlaceNameEditText);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Do you mean"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1 Lincoln Way, Springfield, IL 62701", ((TextView) editor.findViewById(R.id.safePlaceAddressEditText)).getText().toString());
        // The lookup must not have asked the fake server for any Google authorization on the way.
        assertEquals("[]", server.googleAuthorizations.toString());
        // The school's default 100 m circle is 465 m from the library's 200 m one: no overlap yet.
        SeekBar radius = (SeekBar) editor.findViewById(R.id.geoFenceRadiusSlider);
        // The slider starts at 0 for a new place, which the editor shows as its default 100 m
        // radius.
        assertEquals(0, radius.getProgress());
        // The radius is progress plus 100 m: progress 300 gives 400.0 m. Calling
        // onStopTrackingTouch by hand stands in for a finger lifting from the slider, which is
        // when the distance text and the overlap check run.
        radius.setProgress(300);
        shadowOf(radius).getOnSeekBarChangeListener().onStopTrackingTouch(radius);
        assertEquals("400.0" + context.getString(R.string.meters), ((TextView) editor.findViewById(R.id.txtDistance)).getText().toString());
        // 400 m plus the library's 200 m is 600 m, more than the 465 m between them, so the
        // overlap dialog is now showing and must be dismissed with its OK button before saving.
        Dialog overlap = ShadowDialog.getLatestDialog();
        assertTrue(overlap.isShowing() && overlap.findViewById(R.id.bOKbutton) != null);
        overlap.findViewById(R.id.bOKbutton).performClick();

        editor.findViewById(R.id.btnSaveLayout).performClick();
        waitFor(() -> places("SAFE_PLACE").size() == 2);
        // New places are appended, so the school is at index 1 after the library.
        AlertDefinition school = places("SAFE_PLACE").get(1);
        assertEquals("School", school.name);
        assertEquals(400.0, school.geoFenceRadius, 0);
        assertEquals(39.7990, school.latitude, 1e-6);

        // Reopened from the list, it shows its radius and saves a new one at once.
        Intent open = tapRowOf(list(), R.id.safePlaceLinearLayout, 1);
        SafePlaceAlertAssignments resized = Robolectric.buildActivity(SafePlaceAlertAssignments.class, open).setup().get();
        assertEquals(300, ((SeekBar) resized.findViewById(R.id.geoFenceRadiusSlider)).getProgress());
        ((SeekBar) resized.findViewById(R.id.geoFenceRadiusSlider)).setProgress(100);
        resized.findViewById(R.id.btnSaveLayout).performClick();
        waitFor(() -> places("SAFE_PLACE").get(1).geoFenceRadius == 200.0);
        assertEquals(39.7990, places("SAFE_PLACE").get(1).latitude, 1e-6);

        // Moved by a long press on the map, it is saved where it was pressed.
        SafePlaceAlertAssignments moved = Robolectric.buildActivity(SafePlaceAlertAssignments.class,
                tapRowOf(list(), R.id.safePlaceLinearLayout, 1)).setup().get();
        ((com.google.android.gms.maps.MapFragment) moved.getFragmentManager().findFragmentById(R.id.mvSafePlaces)).getMap()
                .longClick(new com.google.android.gms.maps.model.LatLng(39.7900, -89.6600));
        moved.findViewById(R.id.btnSaveLayout).performClick();
        waitFor(() -> places("SAFE_PLACE").get(1).latitude == 39.7900);

        // Deleting it asks first.
        SafePlaceAlertAssignments again = Robolectric.buildActivity(SafePlaceAlertAssignments.class,
                tapRowOf(list(), R.id.safePlaceLinearLayout, 1)).setup().get();
        again.findViewById(R.id.btnDeleteLayout).performClick();
        // The positive button of the confirmation dialog carries out the delete, which leaves only
        // the library.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> places("SAFE_PLACE").size() == 1);
    }

    /**
     * The small screen makes the editor's contents taller than the window, so the scroll view can
     * scroll the map up to the top edge.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h400dp")
    public void aScrolledEditorLeavesADragOnTheMapToTheMap() throws Exception {
        signedInFamily();
        SafePlaceAlertAssignments editor = Robolectric.buildActivity(SafePlaceAlertAssignments.class,
                tapRowOf(list(), R.id.safePlaceLinearLayout, 0)).setup().get();
        com.mimevo.mamabear.MBScrollView scroll = (com.mimevo.mamabear.MBScrollView) editor.findViewById(R.id.contentsScrollView);
        android.view.View map = editor.getFragmentManager().findFragmentById(R.id.mvSafePlaces).getView();
        // Scrolling to 100 px past the map's top puts the map under the top of the visible area.
        // That is why a touch at y 10 lands on the map.
        scroll.scrollTo(0, map.getTop() + 100);
        assertEquals(map.getTop() + 100, scroll.getScrollY());
        // A drag near the top edge of the scrolled view runs over the map the whole way.
        long t = android.os.SystemClock.uptimeMillis();
        scroll.onInterceptTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 180, 10, 0));
        // onInterceptTouchEvent returning false on the move means the scroll view leaves the drag
        // to its child, the map, instead of scrolling.
        assertFalse(scroll.onInterceptTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, 180, -60, 0)));
    }

    @Test
    public void aPlaceAppliedOnlyToAnotherChildIsNotSavedForTheFirst() throws Exception {
        signedInFamily();
        // Cy is added on the server after the first sign-in. The app then signs in again before
        // the editor opens, and the clicks below expect Bo at apply-to row 0 and Cy at row 1.
        backend.BackendServer.User cy = server.addCub(mama, "Cy", "5550000002", "", "blue", "");
        signIn(mama.phone, "secret1");
        SafePlaceAlertAssignments editor = Robolectric.buildActivity(SafePlaceAlertAssignments.class,
                tapRowOf(list(), R.id.safePlaceLinearLayout, 0)).setup().get();
        type(editor, R.id.safePlaceNameEditText, "School");
        type(editor, R.id.safePlaceAddressEditText, "1 lincoln way");
        leaveAddress(editor, R.id.safePlaceAddressEditText, R.id.safePlaceNameEditText);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Do you mean"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Bo unticked, Cy ticked.
        LinearLayout applyTo = (LinearLayout) editor.findViewById(R.id.applyToLinearLayout);
        // Each click toggles a child's row: the first unticks Bo, who starts ticked, and the
        // second ticks Cy.
        applyTo.getChildAt(0).performClick();
        applyTo.getChildAt(1).performClick();
        editor.findViewById(R.id.btnSaveLayout).performClick();
        // The save is async, so the test waits until Cy has the place on the server, then checks
        // that Bo got nothing.
        waitFor(() -> new MbServices(context).getAlertDefinitions(cy.id, "SAFE_PLACE", "safePlaceList").size() == 1);
        assertTrue(places("SAFE_PLACE").isEmpty());
    }

    List<AlertDefinition> places(String type) throws Exception {
        // The list name the server expects follows the alert type: safePlaceList for SAFE_PLACE,
        // otherwise restrictedPlaceList.
        return new MbServices(context).getAlertDefinitions(bo.id, type, type.equals("SAFE_PLACE") ? "safePlaceList" : "restrictedPlaceList");
    }

    @Test
    public void aRestrictedPlaceIsSavedEditedAndDeleted() throws Exception {
        signedInFamily();
        // Bo has no restricted places here, so row 0 is the add row.
        Intent add = tapRowOf(list(), R.id.restrictedPlaceLinearLayout, 0);
        RestrictedPlaceAlertAssignments editor = Robolectric.buildActivity(RestrictedPlaceAlertAssignments.class, add).setup().get();
        type(editor, R.id.restrictedPlaceNameEditText, "Arcade");
        type(editor, R.id.restrictedPlaceAddressEditText, "Riverside Arcade");
        leaveAddress(editor, R.id.restrictedPlaceAddressEditText, R.id.restrictedPlaceNameEditText);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Do you mean"));
        // The suggestion is refused: saving asks again and keeps nothing.
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        refused.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // On this editor the save is bottomImageButton. With the address still unverified, saving
        // reopens the lookup question instead of saving.
        editor.findViewById(R.id.bottomImageButton).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != refused
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Do you mean"));
        assertTrue(places("RESTRICTED_PLACE").isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        editor.findViewById(R.id.bottomImageButton).performClick();
        waitFor(() -> places("RESTRICTED_PLACE").size() == 1);
        // Accepting the suggestion is what puts the looked-up address into the saved record, in
        // place of the typed text.
        assertEquals("88 River Rd, Springfield, IL 62702", places("RESTRICTED_PLACE").get(0).address);

        Intent open = tapRowOf(list(), R.id.restrictedPlaceLinearLayout, 0);
        RestrictedPlaceAlertAssignments again = Robolectric.buildActivity(RestrictedPlaceAlertAssignments.class, open).setup().get();
        assertEquals("Arcade", ((TextView) again.findViewById(R.id.restrictedPlaceNameEditText)).getText().toString());
        type(again, R.id.restrictedPlaceNameEditText, "The arcade");
        again.findViewById(R.id.bottomImageButton).performClick();
        // Renaming an existing place updates it in place: the name changes and the count stays at
        // one.
        waitFor(() -> "The arcade".equals(places("RESTRICTED_PLACE").get(0).name));
        assertEquals(1, places("RESTRICTED_PLACE").size());

        RestrictedPlaceAlertAssignments third = Robolectric.buildActivity(RestrictedPlaceAlertAssignments.class,
                tapRowOf(list(), R.id.restrictedPlaceLinearLayout, 0)).setup().get();
        // Delete here is deleteImageButton, and the confirmation dialog's positive button carries
        // it out.
        third.findViewById(R.id.deleteImageButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> places("RESTRICTED_PLACE").isEmpty());
    }

    @Test
    public void theDrivingLimitIsCheckedSavedAndShownAgain() throws Exception {
        signedInFamily();
        SettingsDrivingAlerts screen = Robolectric.buildActivity(SettingsDrivingAlerts.class, forBo()).setup().get();
        // With no limit saved yet, the screen loads and shows 65 MPH. The text field holds the
        // number followed by " MPH", and the test waits for that load before typing.
        waitFor(() -> "65 MPH".equals(((TextView) screen.findViewById(R.id.etDrivingSpeed)).getText().toString()));
        type(screen, R.id.etDrivingSpeed, "-5");
        screen.findViewById(R.id.bottomImageButton).performClick();
        // A negative speed is refused with a toast and nothing is saved.
        waitForToast("Please provide a valid speed limit");
        type(screen, R.id.etDrivingSpeed, "55");
        screen.findViewById(R.id.bottomImageButton).performClick();
        // A valid save finishes the screen. The server then holds the limit as the string "55" and
        // notifies only the signed-in parent.
        waitFor(screen::isFinishing);
        JSONObject saved = new JSONObject(new MbServices(context).getUserAlertAssignments(bo.id).toString());
        assertTrue(saved.toString(), saved.toString().contains("\"speedLimit\":\"55\""));
        assertTrue(saved.toString().contains("\"notifyTo\":[" + mama.id + "]"));

        SettingsDrivingAlerts reopened = Robolectric.buildActivity(SettingsDrivingAlerts.class, forBo()).setup().get();
        waitFor(() -> "55 MPH".equals(((TextView) reopened.findViewById(R.id.etDrivingSpeed)).getText().toString()));
        assertTrue(((android.widget.CheckBox) reopened.findViewById(R.id.cbSettingsDrivingAlerts)).isChecked());

        // Offline, saving says so and the wait ends.
        shadowOf((android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        reopened.findViewById(R.id.bottomImageButton).performClick();
        waitForToast("Connection Error!");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}
