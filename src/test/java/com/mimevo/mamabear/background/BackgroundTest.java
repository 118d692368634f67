/*
 * Runs the app's background parts against BackendServer. LocationService filters location fixes,
 * posts them and raises alerts, and recovers after a lost Play Services connection. The boot and
 * update receivers choose the start screen, and the provider-change receiver reports location
 * state. Also covered are push messages and device-token registration, crash reports, and the
 * return from location settings. Positions enter through the shadow LocationManager. Posting
 * happens on worker threads, so checks use waitFor, or settle where nothing should arrive.
 */
package com.mimevo.mamabear.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.mimevo.mamabear.AppTest;
import com.mimevo.mamabear.GCMIntentService;
import com.mimevo.mamabear.LocationService;
import com.mimevo.mamabear.MbBootUpReceiver;
import com.mimevo.mamabear.MbLocationServicesChangeReceiver;
import com.mimevo.mamabear.MbUpdateReceiver;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.util.UserUtil;
import com.mimevo.mamabear.view.cub.CubMainActivity;
import com.mimevo.mamabear.view.mama.NewsView;
import com.mimevo.mamabear.view.welcome.WelcomeView;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends AppTest {
    /**
     * One hour before the class loads, so the fix times below, up to T0 plus 40 minutes, all stay
     * in the past.
     */
    static final long T0 = System.currentTimeMillis() - 3600 * 1000;

    static void fix(LocationManager manager, double lat, double lng, float accuracy, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        fix.setTime(time);
        // The service asks for fixes at most every 15 s.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        // Taken after the advance, so each position carries a later realtime stamp than the one
        // before.
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
    }

    /** Waits for the service's worker threads to post (or drop) a fix. */
    static void settle() {
        // A fixed 700 ms of wall-clock time with the looper kept running; used where nothing
        // should arrive, so there is no change to wait for.
        long end = System.currentTimeMillis() + 700;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void theServiceSendsGoodFixesFarOrLongApartAndAChildsFixesRaiseAlerts() throws Exception {
        signedInFamily();
        new MbServices(context).updateUserAlertAssignments(bo.id, "SAFE_PLACE", place("Home", 39.8120, -89.6420, 150));
        signIn(bo.phone, "secret1");

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        // A foreground notification must have been posted once the start command ran.
        Notification running = shadowOf(controller.get()).getLastForegroundNotification();
        assertTrue(running != null);

        fix(manager, 39.8000, -89.6420, 80, T0);            // too inaccurate: dropped
        settle();
        assertEquals(0, server.fixes(bo).size());
        fix(manager, 39.8000, -89.6420, 20, T0);            // the first good fix
        waitFor(() -> server.fixes(bo).size() == 1);
        // 0.0003 degrees north, about 33 m.
        fix(manager, 39.8003, -89.6420, 20, T0 + 60000);    // 33 m on: not sent
        settle();
        assertEquals(1, server.fixes(bo).size());
        // 0.0121 degrees north of the first sent position, about 1.34 km.
        fix(manager, 39.8121, -89.6420, 20, T0 + 120000);   // 1.3 km on, at home: sent, and the arrival raised
        waitFor(() -> server.fixes(bo).size() == 2);
        JSONObject sent = server.fixes(bo).get(1);
        assertEquals(39.8121, sent.getDouble("lat"), 1e-6);
        assertTrue(sent.getDouble("distance") > 1000);
        // Measured from the last sent position at T0, not the unsent one at T0 plus 60 s: 120000
        // ms is 120 s.
        assertEquals(120, sent.getInt("timeInView"));
        waitFor(() -> server.alerts().size() == 1);
        assertEquals("Bo arrived at Home", server.alerts().get(0).getString("description"));
        // 30 minutes after the last sent position and at the same spot, so it is sent without
        // having moved and reported with one stop.
        fix(manager, 39.8121, -89.6420, 20, T0 + 32 * 60000); // same place half an hour later
        waitFor(() -> server.fixes(bo).size() == 3);
        assertEquals(1, server.fixes(bo).get(2).getInt("stops"));

        // After destroy the service takes no more positions: a far and accurate one is not posted.
        controller.destroy();
        fix(manager, 39.7000, -89.6000, 10, T0 + 40 * 60000);
        settle();
        assertEquals(3, server.fixes(bo).size());
    }

    @Test
    public void aLostPlayServicesConnectionIsRetriedTenSecondsLaterWithoutBlocking() throws Exception {
        signedInFamily();
        signIn(bo.phone, "secret1");
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class).create();
        long start = System.currentTimeMillis();
        // Called on the test thread; returning well within 5 s shows the retry does not block, and
        // the position below still arriving shows tracking goes on.
        controller.get().onDisconnected();
        assertTrue(System.currentTimeMillis() - start < 5000);
        fix(manager, 39.8000, -89.6420, 20, T0);
        waitFor(() -> server.fixes(bo).size() == 1);
        controller.destroy();
    }

    @Test
    public void afterBootOrUpdateTheRightScreenOpensAndProviderChangesReachTheServer() throws Exception {
        // Before any sign-in, boot opens the welcome screen; once the parent has signed in, it
        // opens the news screen.
        new MbBootUpReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(WelcomeView.class.getName(), shadowOf(application()).getNextStartedActivity().getComponent().getClassName());

        signedInFamily();
        new MbBootUpReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(NewsView.class.getName(), shadowOf(application()).getNextStartedActivity().getComponent().getClassName());

        signIn(bo.phone, "secret1");
        // After the child signs in, an update of the app's own package opens the child's main
        // screen.
        new MbUpdateReceiver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.mimevo.mamabear")));
        assertEquals(CubMainActivity.class.getName(), shadowOf(application()).getNextStartedActivity().getComponent().getClassName());
        new MbUpdateReceiver().onReceive(context, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
        assertEquals(null, shadowOf(application()).getNextStartedActivity());

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Each row is GPS on, network on and the locationPermission value expected: 10 with both
        // off, 11 GPS only, 12 network only, 13 both on.
        int[][] cases = {{0, 0, 10}, {1, 0, 11}, {0, 1, 12}, {1, 1, 13}};
        for (int[] c : cases) {
            shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, c[0] == 1);
            shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, c[1] == 1);
            // Reset to 0 before each broadcast, so the wait can only end on the value this case
            // sends.
            bo.locationPermission = 0;
            new MbLocationServicesChangeReceiver().onReceive(context, new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
            waitFor(() -> bo.locationPermission == c[2]);
        }
    }

    static android.app.Application application() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void aPushMessageIsNotifiedAndRegistrationGivesTheLoginsDeviceToken() throws Exception {
        // A push intent carrying only a message extra, handled directly by the intent service.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Bo checked in");
        Robolectric.buildIntentService(GCMIntentService.class, push).handleIntent();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Bo checked in", shadowOf(shown).getContentText().toString());
        // Tapping the notification opens the welcome screen.
        assertEquals(WelcomeView.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // No id yet: registering delivers one to the service, and the next login sends it.
        UserUtil.getMobileRegistrationId(context);
        // With no id stored, the call starts a service; handing that intent to GCMIntentService
        // stores the id the next call returns.
        Intent registration = shadowOf(application()).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, registration).handleIntent();
        String id = UserUtil.getMobileRegistrationId(context);
        signedInFamily();
        // Signs in through the login screen itself rather than signIn: the phone goes in the first
        // field, the password in the second, and the button sends the stored token.
        com.mimevo.mamabear.view.welcome.LoginView login = Robolectric.buildActivity(com.mimevo.mamabear.view.welcome.LoginView.class).setup().get();
        type(login, com.mimevo.mamabear.R.id.etStepOneName, mama.phone);
        type(login, com.mimevo.mamabear.R.id.etStepOneMobile, "secret1");
        login.findViewById(com.mimevo.mamabear.R.id.bottomImageButton).performClick();
        waitFor(() -> id.equals(mama.deviceToken));
    }

    @Test
    public void aCrashReportReachesTheCollector() {
        // Reports without crashing; the wait ends once the server holds at least one report, whose
        // raw text carries the message.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("boom in the feed"));
        waitFor(() -> !server.crashReports.isEmpty());
        assertTrue(server.crashReports.get(0).get("raw").get(0).contains("boom in the feed"));
    }

    @Test
    public void returningFromLocationSettingsWithLocationOnStartsTracking() throws Exception {
        family();
        mama.trackingEnabled = true;
        signIn(mama.phone, "secret1");
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The parent is signed in with tracking enabled and both providers off; creating the news
        // screen shows the prompt.
        NewsView home = Robolectric.buildActivity(NewsView.class).setup().get();
        // Location is off: the app asks to open the settings.
        android.app.AlertDialog prompt = null;
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so it is excluded by name; if no dialog has the
            // alert_text message, prompt stays null and the click throws NullPointerException.
            if (shown instanceof android.app.AlertDialog && !(shown instanceof android.app.ProgressDialog)
                    && context.getString(com.mimevo.mamabear.R.string.alert_text).equals(String.valueOf(shadowOf((android.app.AlertDialog) shown).getMessage()))) {
                prompt = (android.app.AlertDialog) shown;
            }
        }
        prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        // Skips other activities started for result until the location settings one; once none are
        // left the call returns null and this throws.
        while (!android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(home).getNextStartedActivityForResult().intent;
        }
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Drains services started so far, so the check below sees only the one started by the
        // result.
        while (shadowOf(home).getNextStartedService() != null) {
        }
        // Result code 0 is RESULT_CANCELED; with both providers now on, the screen starts
        // LocationService anyway.
        shadowOf(home).receiveResult(settings, 0, null);
        Intent started = shadowOf(home).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
    }
}
