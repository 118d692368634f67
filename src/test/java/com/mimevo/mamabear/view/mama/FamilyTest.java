/*
 * Drives the parent's settings screens under Robolectric against BackendServer. It covers adding a
 * child, adding and editing a guardian, the settings list, editing and deleting a child's profile,
 * and editing the parent's own profile. Each test signs in first through signedIn, which builds
 * either the inherited family with the child bo or a lone parent. The family lists the screens use
 * are cached in shared preferences and refreshed by signing in, so a test signs in again after
 * changing the server. Helpers fill a screen's fields and press its save button, then assertions
 * check toasts, the server's users and the cached JSON arrays.
 */
package com.mimevo.mamabear.view.mama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import backend.BackendServer;

import com.mimevo.mamabear.AppTest;
import com.mimevo.mamabear.LocationService;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.view.mama.settings.SettingsCubProfile;
import com.mimevo.mamabear.view.mama.settings.SettingsEditCubProfile;
import com.mimevo.mamabear.view.mama.settings.SettingsEditMamaProfile;
import com.mimevo.mamabear.view.mama.settings.SettingsPageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FamilyTest extends AppTest {

    /**
     * With withChild the inherited family, including bo, is built. Otherwise only mama exists,
     * with no children. Both cases sign in as mama.
     */
    void signedIn(boolean withChild) throws Exception {
        if (withChild) {
            family();
        } else {
            mama = server.addParent("Ann Lee", "5551234567", "ann@example.com", "secret1");
        }
        signIn(mama.phone, "secret1");
    }

    /**
     * Every settings screen here saves through the same bottom image button.
     */
    static void save(Activity screen) {
        screen.findViewById(R.id.bottomImageButton).performClick();
    }

    /**
     * Builds a new add-child screen and types the three fields. The date of birth is set only when
     * dob is true, which lets a test leave it empty on purpose.
     */
    SettingsAddChild addChild(String name, String phone, String email, boolean dob) {
        SettingsAddChild screen = Robolectric.buildActivity(SettingsAddChild.class).setup().get();
        type(screen, R.id.etSignupCubName, name);
        type(screen, R.id.etSignupCubMobile, phone);
        type(screen, R.id.etSignupCubEmail, email);
        if (dob) {
            screen.findViewById(R.id.etSignupAddCubDob).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months count from zero, so (2011, 4, 9) is 9 May 2011 and is expected
            // back as "2011-05-09".
            picker.updateDate(2011, 4, 9);
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            // Runs the posted date callback before the screen is returned.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return screen;
    }

    @Test
    public void addingAChildChecksEachFieldThenStoresHerWithPhotoAndSheCanLogIn() throws Exception {
        signedIn(true);
        // Each row holds name, phone, email and the name of the string resource whose toast is
        // expected. The second row has no name, the third a three-digit phone and the fourth a
        // malformed email.
        String[][] refused = {{"", "", "", "enter_all_req_fields"}, {"", "5550000002", "", "enter_a_name"},
                {"Cy", "555", "", "invalid_phone_number"}, {"Cy", "5550000002", "bad", "enter_valid_email"}};
        for (String[] c : refused) {
            save(addChild(c[0], c[1], c[2], true));
            // The resource is looked up by name, so each row's expected message comes from the
            // app's own strings.
            waitForToast(context.getString(context.getResources().getIdentifier(c[3], "string", context.getPackageName())));
        }
        // Every field is valid but no date was picked, so the date is the only thing refused.
        save(addChild("Cy", "5550000002", "", false));
        waitForToast(context.getString(R.string.enter_dob));
        // This number is bo's, so the server rejects it as already registered.
        save(addChild("Cy", "5550000001", "", true));
        waitForToast("This phone number is already registered.");

        // The one screen that is saved successfully in this test.
        SettingsAddChild screen = addChild("Cy", "5550000002", "cy@example.com", true);
        // The colour no other child uses is preselected (Bo is orange).
        assertEquals("red", ((TextView) screen.findViewById(R.id.tvSignupCreateCubHidden)).getText().toString());
        // Green is picked over the preselected red, and the server is expected to store it.
        screen.findViewById(R.id.ivSignupCubGreen).performClick();
        // A photo from the library, cropped.
        screen.findViewById(R.id.ibSignupCubPhoto).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The library choice starts the picker with request code 728.
        assertEquals(728, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        Bitmap photo = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        // A 729 result carrying a 50 px bitmap under "data" is handled as the cropped photo.
        screen.onActivityResult(729, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        save(screen);
        waitFor(screen::isFinishing);
        // The new child is found on the server by name, because her id is assigned there.
        BackendServer.User cy = server.users.values().stream().filter(u -> "Cy".equals(u.name)).findFirst().get();
        assertEquals("green", cy.color);
        assertEquals("2011-05-09", cy.dob);
        assertNotNull(cy.avatar);
        // bo is entry 0 of the cached cubArray, so the new child is entry 1.
        JSONArray cubs = new JSONArray(prefs().getString("cubArray", ""));
        assertEquals("Cy", cubs.getJSONObject(1).getString("cubName"));
        assertEquals(String.valueOf(cy.id), cubs.getJSONObject(1).getString("cubUserId"));
        // She logs in with her parent's password.
        signIn("5550000002", "secret1");
        // Signing in with the child's number gives the cub role.
        assertEquals("cub", prefs().getString("userRole", ""));
    }

    @Test
    public void aCancelledOrEmptyCameraIsToldAndWithoutACropAppThePickedPhotoIsSaved() throws Exception {
        signedIn(true);
        SettingsAddChild screen = addChild("Cy", "5550000002", "", true);
        // A cancelled 730 result leads to the photo upload error toast.
        screen.onActivityResult(730, Activity.RESULT_CANCELED, null);
        waitForToast(context.getString(R.string.photo_upload_error_message));
        // Toasts are cleared so the next wait can only be met by a new toast.
        org.robolectric.shadows.ShadowToast.reset();
        // An OK result whose "data" bitmap is null is refused with the same toast.
        screen.onActivityResult(730, Activity.RESULT_OK, new Intent().putExtra("data", (Bitmap) null));
        waitForToast(context.getString(R.string.photo_upload_error_message));

        android.net.Uri picture = galleryPicture();
        // With checkActivities on, starting an activity that nothing resolves fails. The crop step
        // therefore cannot start, and the picked photo must be used as it is.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.onActivityResult(728, Activity.RESULT_OK, new Intent().setData(picture));
        save(screen);
        waitFor(screen::isFinishing);
        BackendServer.User cy = server.users.values().stream().filter(u -> "Cy".equals(u.name)).findFirst().get();
        // An avatar that differs from the default image bytes shows the picked photo was saved.
        assertFalse(java.util.Arrays.equals(com.mimevo.mamabear.util.ImageUtil.getDefaultImageByteArray(screen), cy.avatar));
    }

    @Test
    public void aGuardianNeedsAChildAndOnceSavedCanLogIn() throws Exception {
        signedIn(false);
        SettingsAddGuardian empty = Robolectric.buildActivity(SettingsAddGuardian.class,
                new Intent().putExtra("isCreateGuardian", true).putExtra("selectedGuardianUserId", 0)).setup().get();
        // mama has no children yet, so the warning shows and the save button is hidden.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noCubsWarningTextView).getVisibility());
        assertTrue(empty.findViewById(R.id.bottomImageButton).getVisibility() != View.VISIBLE);

        server.addCub(mama, "Bo", "5550000001", "", "orange", "");
        // Signing in again loads the child just added on the server.
        signIn(mama.phone, "secret1");
        SettingsAddGuardian screen = Robolectric.buildActivity(SettingsAddGuardian.class,
                new Intent().putExtra("isCreateGuardian", true).putExtra("selectedGuardianUserId", 0)).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.noCubsWarningTextView).getVisibility());
        type(screen, R.id.guardianNameEditText, "Dad");
        // A two-digit number is refused as invalid.
        type(screen, R.id.guardianMobileEditText, "12");
        save(screen);
        waitForToast(context.getString(R.string.invalid_phone_number));
        type(screen, R.id.guardianMobileEditText, "5550000009");
        save(screen);
        waitFor(screen::isFinishing);
        assertEquals("Dad", new JSONArray(prefs().getString("guardianArray", "")).getJSONObject(0).getString("guardianName"));
        // The id the server gave the guardian, read from the cached guardianArray, opens his edit
        // screen.
        int dadId = new JSONArray(prefs().getString("guardianArray", "")).getJSONObject(0).getInt("guardianUserId");

        // Editing him changes his details on the server.
        SettingsAddGuardian edit = Robolectric.buildActivity(SettingsAddGuardian.class,
                new Intent().putExtra("isCreateGuardian", false).putExtra("selectedGuardianUserId", dadId)).setup().get();
        assertEquals("Dad", ((TextView) edit.findViewById(R.id.guardianNameEditText)).getText().toString());
        type(edit, R.id.guardianNameEditText, "Dad Lee");
        save(edit);
        waitFor(edit::isFinishing);
        // The edit reaches the server record, not only the local cache.
        assertEquals("Dad Lee", server.user(dadId).name);
        signIn("5550000009", "secret1");
        // The guardian's session stores his own id under mamaUserId.
        assertEquals(String.valueOf(dadId), prefs().getString("mamaUserId", ""));
    }

    @Test
    public void theSettingsListHasARowPerChildAndAdultEachOpeningItsScreen() throws Exception {
        signedIn(true);
        // A second adult in mama's family, with a 40 px PNG as his avatar.
        BackendServer.User dad = server.addParent("Dad", "5550000009", "", "secret1");
        dad.familyId = mama.id;
        Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        dad.avatar = png.toByteArray();
        signIn(mama.phone, "secret1");
        SettingsPageView list = Robolectric.buildActivity(SettingsPageView.class).setup().get();
        LinearLayout rows = (LinearLayout) list.findViewById(R.id.llSettingsList);
        List<String> titles = new ArrayList<String>();
        List<String> opened = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.tvSettingsListTitle);
            // Rows without a title view are read from their first text view, found depth first by
            // first().
            titles.add(title == null ? ((TextView) first(rows.getChildAt(i))).getText().toString() : title.getText().toString());
            // Only dad's row is checked for the size of its photo.
            if (title != null && "Dad".equals(title.getText().toString())) {
                // An adult's row shows his own 40 px photo, not the 96 px default.
                assertEquals(40, ((android.widget.ImageView) rows.getChildAt(i).findViewById(R.id.ivSettingsListIcon)).getDrawable().getIntrinsicWidth());
            }
            // Only clickable rows are opened. Each one's started activity is recorded by its
            // simple class name, in row order.
            if (rows.getChildAt(i).hasOnClickListeners()) {
                rows.getChildAt(i).performClick();
                Intent next = shadowOf(list).getNextStartedActivity();
                String name = next.getComponent().getClassName();
                opened.add(name.substring(name.lastIndexOf('.') + 1));
            }
        }
        // containsAll checks that each title is present and ignores their order and any extra
        // rows.
        assertTrue(titles.toString(), titles.containsAll(java.util.Arrays.asList("Bo", "Add child", "Ann Lee", "Dad", "Add guardian")));
        // Both dad's row and "Add guardian" open SettingsAddGuardian.
        assertEquals("[SettingsCubProfile, SettingsAddChild, SettingsEditMamaProfile, SettingsAddGuardian, SettingsAddGuardian]", opened.toString());
    }

    private static View first(View view) {
        // Follows the first child down until it reaches a TextView or a view that is not a group.
        // An empty group yields null.
        if (view instanceof TextView || !(view instanceof ViewGroup)) {
            return view;
        }
        return first(((ViewGroup) view).getChildAt(0));
    }

    @Test
    public void aChildsProfileIsEditedThenDeleted() throws Exception {
        signedIn(true);
        // The second child takes blue, so blue is not free for bo in the editor.
        server.addCub(mama, "Cy", "5550000002", "", "blue", "2012-01-01");
        signIn(mama.phone, "secret1");
        // The profile is opened with the child's id, phone and name as extras.
        Intent open = new Intent().putExtra("selectedCubUserId", bo.id).putExtra("selectedCubPhoneNumber", bo.phone)
                .putExtra("selectedCubName", "Bo");
        // The controller is kept so the profile can be resumed after the edit.
        org.robolectric.android.controller.ActivityController<SettingsCubProfile> shown = Robolectric.buildActivity(SettingsCubProfile.class, open).setup();
        SettingsCubProfile profile = shown.get();
        profile.findViewById(R.id.editProfileTextView).performClick();
        Intent edit = shadowOf(profile).getNextStartedActivity();
        assertEquals(SettingsEditCubProfile.class.getName(), edit.getComponent().getClassName());

        SettingsEditCubProfile editor = Robolectric.buildActivity(SettingsEditCubProfile.class, edit).setup().get();
        assertEquals("Bo", ((TextView) editor.findViewById(R.id.etSignupCubName)).getText().toString());
        // Blue belongs to the other child, so the click leaves bo's orange selected.
        editor.findViewById(R.id.ivSignupCubBlue).performClick();
        assertEquals("orange", ((TextView) editor.findViewById(R.id.tvSignupCreateCubHidden)).getText().toString());
        // Yellow is free, so it is taken and saved.
        editor.findViewById(R.id.ivSignupCubYellow).performClick();
        type(editor, R.id.etSignupCubName, "Bobby");
        save(editor);
        waitFor(editor::isFinishing);
        assertEquals("Bobby", bo.name);
        assertEquals("yellow", bo.color);
        assertTrue(prefs().getString("cubArray", "").contains("Bobby"));
        // Resuming the profile makes it show the saved name.
        shown.pause().resume();
        assertEquals("Bobby", ((TextView) profile.findViewById(R.id.cubNameTextView)).getText().toString());

        // Refused by the server, or offline, the delete ends its wait and Bo stays.
        prefs().edit().putString("mamaPassword", "wrong1").commit();
        profile.findViewById(R.id.bottomImageButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the refusal the progress dialog must close.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The right password is restored so that only the network blocks the next attempt.
        prefs().edit().putString("mamaPassword", "secret1").commit();
        android.net.ConnectivityManager network = (android.net.ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline attempt.
        android.net.NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        profile.findViewById(R.id.bottomImageButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Connection error");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // After both failed attempts bo still exists on the server.
        assertNotNull(server.user(bo.id));
        shadowOf(network).setActiveNetworkInfo(online);

        // Online and with the right password, the delete now succeeds.
        profile.findViewById(R.id.bottomImageButton).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(profile::isFinishing);
        // bo is gone from the server and from the cached cubArray.
        assertEquals(null, server.user(bo.id));
        assertTrue(!prefs().getString("cubArray", "").contains("Bobby"));
    }

    @Test
    public void theParentEditsHerProfileAndTrackingStartsTheLocationService() throws Exception {
        signedIn(true);
        SettingsEditMamaProfile screen = Robolectric.buildActivity(SettingsEditMamaProfile.class).setup().get();
        // Each save below checks one password rule: empty, then too short with "abc", then two
        // entries that differ.
        type(screen, R.id.etSignupMamaPassword, "");
        save(screen);
        waitForToast(context.getString(R.string.provide_password));
        type(screen, R.id.etSignupMamaPassword, "abc");
        save(screen);
        waitForToast(context.getString(R.string.provide_min_password));
        type(screen, R.id.etSignupMamaPassword, "newpass1");
        type(screen, R.id.etSignupMamaConfirmPassword, "newpass2");
        save(screen);
        waitForToast(context.getString(R.string.passwords_dont_match));

        type(screen, R.id.etSignupMamaConfirmPassword, "newpass1");
        type(screen, R.id.etSignupMamaName, "Ann Lee-Smith");
        ((CheckBox) screen.findViewById(R.id.trackMyLocationCheckBox)).setChecked(true);
        // With GPS and network location off, turning on tracking cannot take effect yet.
        android.location.LocationManager manager = (android.location.LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        // Saving with tracking on while location is off asks the user to enable it instead of
        // finishing.
        save(screen);
        // Location is off: the screen asks to turn it on, and leaves once that is done.
        waitFor(() -> context.getString(R.string.alert_text).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(screen.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // The screen opens the location source settings for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        // Location is on again when the result arrives, so the screen saves and finishes.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        assertEquals("Ann Lee-Smith", mama.name);
        // The server now stores the new name and tracking enabled.
        assertTrue(mama.trackingEnabled);
        List<String> services = new ArrayList<String>();
        // Drains every started service so the check does not depend on their order.
        for (Intent service; (service = shadowOf(screen).getNextStartedService()) != null; ) {
            services.add(service.getComponent().getClassName());
        }
        assertTrue(services.toString(), services.contains(LocationService.class.getName()));
        // The next login takes the new password.
        signIn(mama.phone, "newpass1");
        // The profile saved under the new password is the one loaded at login.
        assertEquals("Ann Lee-Smith", prefs().getString("mamaName", ""));
    }
}
