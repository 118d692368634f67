/*
 * Exercises registration, login, password recovery and the signed-in start under Robolectric
 * against the in-memory backend. fillRegistration and login type into the real screens and press
 * their buttons; each test then checks the activity started next, the toasts, the shared
 * preferences the app stored and the server's accounts. Tests about login add accounts straight to
 * the server, while the registration tests must create them through the app. The backend numbers
 * accounts from 100 after a reset, so the first account a test makes is user 100.
 */
package com.mimevo.mamabear.view.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import backend.BackendServer;

import com.mimevo.mamabear.AppTest;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.ConfigUtil;
import com.mimevo.mamabear.util.UserUtil;
import com.mimevo.mamabear.util.Util;
import com.mimevo.mamabear.view.cub.CubMainActivity;
import com.mimevo.mamabear.view.mama.NewsView;
import com.mimevo.mamabear.view.signup.RegisterAccount;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    /**
     * Every call builds a fresh registration activity, so no field value carries over from an
     * earlier attempt in the same test; the screen is returned so the caller can read what it
     * started.
     */
    private RegisterAccount fillRegistration(String name, String email, String phone, String password) {
        RegisterAccount screen = Robolectric.buildActivity(RegisterAccount.class).setup().get();
        type(screen, R.id.tvYourName, name);
        type(screen, R.id.tvEmail, email);
        type(screen, R.id.tvPhoneNumber, phone);
        type(screen, R.id.tvPassword, password);
        screen.findViewById(R.id.tvRegisterButton).performClick();
        return screen;
    }

    /**
     * The password goes into etStepOneMobile and the phone or email into etStepOneName, so that is
     * where this screen reads each from.
     */
    private LoginView login(String user, String password) {
        LoginView screen = Robolectric.buildActivity(LoginView.class).setup().get();
        type(screen, R.id.etStepOneName, user);
        type(screen, R.id.etStepOneMobile, password);
        screen.findViewById(R.id.bottomImageButton).performClick();
        return screen;
    }

    @Test
    public void registeringCreatesTheAccountAndOpensTheParentHome() {
        RegisterAccount screen = fillRegistration("Ann Lee", "ann@example.com", "5551234567", "secret1");
        assertEquals(NewsView.class.getName(), nextStarted(screen).getComponent().getClassName());
        // User 100 is the first account made since the reset; its phone is stored as digits only.
        BackendServer.User ann = server.user(100);
        assertEquals("5551234567", ann.phone);
        assertEquals("mama", prefs().getString("userRole", ""));
        assertEquals("5551234567", prefs().getString("mamaPhone", ""));
        assertTrue(prefs().getBoolean("authenticated", false));

        // The same phone again is refused with the server's message.
        fillRegistration("Ann Two", "other@example.com", "5551234567", "secret2");
        waitForToast("This phone number is already registered.");
        // The refused attempt added no account.
        assertEquals(1, server.users.size());
    }

    @Test
    public void registrationChecksEachFieldBeforeAskingTheServer() {
        // Each attempt breaks one field and expects that field's message; the server holds no
        // account at the end, so every refusal here happens in the app before createAccount is
        // called.
        fillRegistration("", "ann@example.com", "5551234567", "secret1");
        waitForToast(context.getString(R.string.enter_a_name));
        fillRegistration("Ann", "", "5551234567", "secret1");
        waitForToast(context.getString(R.string.enter_an_email));
        fillRegistration("Ann", "not-an-email", "5551234567", "secret1");
        waitForToast(context.getString(R.string.enter_valid_email));
        fillRegistration("Ann", "ann@example.com", "55512", "secret1");
        // The app's own invalid_phone_number string is expected, not the server's "valid phone
        // number" text, which shows the five-digit number never reached the server.
        waitForToast(context.getString(R.string.invalid_phone_number));
        fillRegistration("Ann", "ann@example.com", "5551234567", "");
        waitForToast(context.getString(R.string.provide_password));
        fillRegistration("Ann", "ann@example.com", "5551234567", "abc");
        // Three characters are refused locally; the server's createAccount would also refuse
        // anything under six.
        waitForToast(context.getString(R.string.provide_min_password));
        assertEquals(0, server.users.size());
    }

    @Test
    public void aParentLogsInAndHerFamilyIsStored() throws Exception {
        // A guardian is a second parent account moved into the first's family by setting familyId;
        // the server's login reply then lists it among the parent's guardians, which leave out the
        // one logging in.
        BackendServer.User mama = server.addParent("Ann Lee", "5551234567", "ann@example.com", "secret1");
        server.addCub(mama, "Bo", "5550000001", "", "orange", "2010-3-5");
        BackendServer.User guardian = server.addParent("Dad", "5550000009", "dad@example.com", "secret9");
        guardian.familyId = mama.id;
        // An 8-pixel PNG gives the parent's avatar fetch real bytes to return.
        mama.avatar = pngOf(8);

        login("", "x");
        waitForToast(context.getString(R.string.login_no_phone_number_error));
        login("5551234567", "");
        waitForToast(context.getString(R.string.login_no_password_error));
        login("5551234567", "wrong1");
        waitForToast("Please provide a valid credentials to login!");
        // None of the three failed attempts may mark the app authenticated.
        assertFalse(prefs().getBoolean("authenticated", false));

        LoginView screen = login("5551234567", "secret1");
        assertEquals(NewsView.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // cubArray and guardianArray are JSON text built from the login reply's cub and guardian
        // arrays.
        JSONArray cubs = new JSONArray(prefs().getString("cubArray", ""));
        assertEquals("Bo", cubs.getJSONObject(0).getString("cubName"));
        assertEquals("Dad", new JSONArray(prefs().getString("guardianArray", "")).getJSONObject(0).getString("guardianName"));
        assertEquals(String.valueOf(mama.id), prefs().getString("mamaUserId", ""));
        // Entries of cubPhoneImageMap are keyed by each child's phone.
        assertTrue(prefs().getString("cubPhoneImageMap", "").contains("5550000001"));
        // The location-permission code reaches the server after login.
        waitFor(() -> mama.locationPermission >= 10);
    }

    @Test
    public void aChildLogsInWithTheParentsPasswordAndGetsTheChildHome() throws Exception {
        BackendServer.User mama = server.addParent("Ann Lee", "5551234567", "ann@example.com", "secret1");
        BackendServer.User bo = server.addCub(mama, "Bo", "5550000001", "", "orange", "");
        // addCub copies the parent's password to the child, so the parent's password signs the
        // child in and the server answers with the child's reply.
        LoginView screen = login("5550000001", "secret1");
        assertEquals(CubMainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertEquals("cub", prefs().getString("userRole", ""));
        assertEquals(String.valueOf(bo.id), prefs().getString("cubUserId", ""));
        assertEquals("5551234567", prefs().getString("mamaPhone", ""));
        assertEquals("Ann Lee", new JSONArray(prefs().getString("guardianArray", "")).getJSONObject(0).getString("guardianName"));
        // CHECK_IN is one of the three assignments the backend gives every child at login, so it
        // is always present.
        assertTrue(prefs().getString("cubAlertAssignmentArray", "").contains("CHECK_IN"));
    }

    /**
     * Gets real login replies from the web service first, then breaks things before the app stores
     * them: the second child is removed so the server answers 404 for its picture, and the child
     * reply loses its alerts. Both stores must still record the login and must not give both
     * children the same image entry.
     */
    @Test
    public void aPictureThatCannotBeFetchedGetsTheDefaultAndTheLoginIsStillStored() throws Exception {
        BackendServer.User mama = server.addParent("Ann Lee", "5551234567", "ann@example.com", "secret1");
        BackendServer.User bo = server.addCub(mama, "Bo", "5550000001", "", "orange", "");
        BackendServer.User cy = server.addCub(mama, "Cy", "5550000002", "", "blue", "");
        bo.avatar = pngOf(8);
        // The URL is built from the webServiceURL preference the app keeps.
        java.net.URL url = new java.net.URL(prefs().getString("webServiceURL", "") + "/authenticateUser/getNewAuthenticateUser");
        JSONObject parent = UserUtil.callLoginAuthenticateWS(url, mama.phone, "secret1", "", "1.0");
        JSONObject child = UserUtil.callLoginAuthenticateWS(url, bo.phone, "secret1", "", "1.0");
        // The config is taken from the child reply before that reply is altered below.
        JSONObject config = ConfigUtil.getConfig(child);
        // Cy's picture can no longer be fetched, and the child's reply comes without alerts.
        server.users.remove(cy.id);
        child.remove("alerts");

        new Util(context).setMamaProperties(parent, "secret1", context, false);
        assertTrue(prefs().getBoolean("authenticated", false));
        JSONObject images = new JSONObject(prefs().getString("cubPhoneImageMap", ""));
        assertNotEquals(images.getString(bo.phone), images.getString(cy.phone));

        // The child reply given here has no alerts field, yet the child's id must still be stored.
        new Util(context).setCubProperties(child, config, "secret1", context, false);
        assertEquals(String.valueOf(bo.id), prefs().getString("cubUserId", ""));
        images = new JSONObject(prefs().getString("cubPhoneImageMap", ""));
        assertNotEquals(images.getString(bo.phone), images.getString(cy.phone));
    }

    @Test
    public void forgotPasswordTellsWhatTheServerFound() {
        server.addParent("Ann Lee", "5551234567", "ann@example.com", "secret1");
        LoginView screen = Robolectric.buildActivity(LoginView.class).setup().get();
        // One dialog per phone: empty, unknown and registered. The server looks the text up as a
        // phone or email, so the unknown number gets a failure whose message echoes it and becomes
        // the toast, while the registered one gets success and the app's own check-texts message.
        for (String phone : new String[] {"", "5559999999", "5551234567"}) {
            screen.findViewById(R.id.tvLoginForgotPassword).performClick();
            // Each pass clicks again first, so the latest dialog is the one this pass opened.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) shadowOf(dialog).getView()).setText(phone);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (phone.isEmpty()) {
                waitForToast(context.getString(R.string.forgot_password_no_phone_number_error));
            } else if (phone.startsWith("5559")) {
                waitForToast("No account is registered with 5559999999.");
            } else {
                waitForToast(context.getString(R.string.forgot_password_check_texts));
            }
        }
    }

    @Test
    public void aSignedInStartGoesStraightToTheRolesHome() {
        // Only preferences are set and no server account exists, so the welcome screen must choose
        // from authenticated and userRole alone.
        prefs().edit().putBoolean("authenticated", true).putString("userRole", "cub").commit();
        WelcomeView welcome = Robolectric.buildActivity(WelcomeView.class).setup().get();
        assertEquals(CubMainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // Changing only userRole to mama sends a fresh launch to the parent's home instead.
        prefs().edit().putString("userRole", "mama").commit();
        welcome = Robolectric.buildActivity(WelcomeView.class).setup().get();
        Intent home = shadowOf(RuntimeEnvironment_application()).getNextStartedActivity();
        assertEquals(NewsView.class.getName(), home.getComponent().getClassName());
    }

    private static android.app.Application RuntimeEnvironment_application() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /**
     * Encodes a size-by-size ARGB_8888 bitmap as PNG, giving real image bytes for avatars; PNG is
     * lossless, so the quality 100 is ignored.
     */
    static byte[] pngOf(int size) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
