/*
 * Base for Robolectric tests that run the app against an in-process BackendServer on a 360 by 640
 * dp screen. Before each test it starts the server, calls MbHttp.setUrlSharedPreferences on the
 * new application and clears the static Util cached in AppUtil. Subclasses then build a family
 * with family or signedInFamily and use the helpers to pump the main looper until work on
 * background threads reaches the server. Other helpers read toasts, catch started activities, tap
 * rows and menu items, open drawers, feed GPS positions and put pictures in a gallery provider.
 */
package com.mimevo.mamabear;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import backend.BackendServer;

import com.mimevo.mamabear.Networking.MbHttp;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Base of the tests that run the app against the backend stand-in. */
@Config(qualifiers = "w360dp-h640dp")
public abstract class AppTest {
    protected BackendServer server;
    protected Context context;
    /**
     * Set only by family(); they stay null in tests that never call it.
     */
    protected BackendServer.User mama, bo;

    @Before
    public void startBackend() throws Exception {
        // The server is running before any app code touches the new application context.
        server = BackendServer.start();
        context = RuntimeEnvironment.getApplication();
        MbHttp.setUrlSharedPreferences(context);
        // The app keeps a Util built on the first context it saw; each test has a new application.
        java.lang.reflect.Field util = com.mimevo.mamabear.util.AppUtil.class.getDeclaredField("aUtil");
        // getDeclaredField throws NoSuchFieldException if AppUtil has no field named aUtil,
        // failing every test during setup; passing null as the target works because the field is
        // static.
        util.setAccessible(true);
        util.set(null, null);
    }

    protected SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE; the webServiceURL that signIn reads is taken from this
        // file.
        return context.getSharedPreferences("MamaBearPreferences", 0);
    }

    /** Runs the main looper until the condition holds (background threads talk to the server). */
    protected static void waitFor(Callable<Boolean> condition) {
        // Allows 20 seconds of wall-clock time. Each round runs main-looper tasks due in the next
        // 50 ms of the shadow clock, checks, then sleeps 20 ms of real time so server threads can
        // progress. That gives at most about 20000 / 70, so roughly 285 rounds.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception the condition throws, an interrupted sleep included, turns into an
            // AssertionError, so callers need not declare checked exceptions.
            throw new AssertionError(e);
        }
        // Sits outside the try, so a timeout is reported as it is and never wrapped by the catch.
        fail("condition not met in time");
    }

    /** The text of the latest toast (the app's toasts carry their text in a custom view). */
    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast has been shown at all.
        if (toast == null) {
            return null;
        }
        View view = toast.getView();
        // With no custom view the shadow's recorded text is used; otherwise the view tree is
        // searched for its first TextView.
        return view == null ? ShadowToast.getTextOfLatestToast() : firstText(view);
    }

    protected static void waitForToast(final String text) {
        try {
            // Calling equals on text, not on toastText(), lets a null latest toast simply fail the
            // check; text itself must not be null.
            waitFor(() -> text.equals(toastText()));
        } catch (AssertionError e) {
            // Replaces the timeout with a message giving both texts; the original cause is not
            // kept.
            throw new AssertionError("expected toast <" + text + "> but the latest was <" + toastText() + ">");
        }
    }

    /**
     * Searches depth first in child order and returns the first TextView's text even when it is
     * empty; returns null when the tree holds no TextView.
     */
    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    /** Ann Lee's family as the tests start it: Ann and her child Bo, not signed in. */
    protected void family() throws Exception {
        // Registers the parent and then the child under her, both signed out; tests that need a
        // session call signIn or use signedInFamily.
        mama = server.addParent("Ann Lee", "5551234567", "ann@example.com", "secret1");
        bo = server.addCub(mama, "Bo", "5550000001", "", "orange", "2010-03-05");
    }

    protected void signedInFamily() throws Exception {
        family();
        // Signs in with the phone number, not the email, and the password given to addParent.
        signIn(mama.phone, "secret1");
    }

    /** The first activity of the given class among those the screen starts, waiting for it. */
    protected static Intent startedOf(final Activity activity, final Class<?> screen) {
        // A one-element array carries the match out of the lambda, which may only capture
        // effectively final locals.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each call to getNextStartedActivity consumes an intent, so non-matching activities
            // started earlier are gone afterwards and a later nextStarted will not see them.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                // Intents with no explicit component never match.
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The next activity the screen started, waiting for it. */
    protected static Intent nextStarted(final Activity activity) {
        final Intent[] started = new Intent[1];
        // The assignment inside the condition makes the intent that ended the wait the one
        // returned.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Logs the user in through the app's own login call and stores what it returns. */
    protected void signIn(String phone, String password) throws Exception {
        // With no webServiceURL stored, the string is only the path, so new URL throws
        // MalformedURLException for lack of a protocol.
        org.json.JSONObject reply = com.mimevo.mamabear.util.UserUtil.callLoginAuthenticateWS(
                new java.net.URL(prefs().getString("webServiceURL", "") + "/authenticateUser/getNewAuthenticateUser"),
                phone, password, "", "1.0");
        com.mimevo.mamabear.util.Util util = new com.mimevo.mamabear.util.Util(context);
        // The reply's role picks how it is stored: "mama" as a parent, any other value as a child
        // together with the config ConfigUtil reads from the reply; a reply without role makes
        // getString throw JSONException.
        if ("mama".equals(reply.getString("role"))) {
            util.setMamaProperties(reply, password, context, false);
        } else {
            util.setCubProperties(reply, com.mimevo.mamabear.util.ConfigUtil.getConfig(reply), password, context, false);
        }
    }

    /** Opens the drawer as a swipe would, drawing the window so that its animation runs. */
    protected static void openDrawer(final Activity activity, int drawerLayoutId, final View drawer) {
        ((android.support.v4.widget.DrawerLayout) activity.findViewById(drawerLayoutId)).openDrawer(drawer);
        // The bitmap's pixels are never read; drawing the window into it is what lets the drawer's
        // animation run.
        final android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(360, 640, android.graphics.Bitmap.Config.ARGB_8888));
        // Twenty rounds of drawing, each followed by a 50 ms looper advance, give the animation
        // one simulated second.
        for (int i = 0; i < 20; i++) {
            activity.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Taps the first row of the list whose item satisfies the test. */
    protected static <T> void tapRow(android.widget.ListView list, java.util.function.Predicate<T> which) {
        // Walks the adapter rather than the visible children, so rows off screen can be tapped
        // too; getView gets null so a new row is built for the click.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            @SuppressWarnings("unchecked")
            T item = (T) list.getAdapter().getItem(i);
            if (which.test(item)) {
                // The position is also passed as the row id, matching adapters whose getItemId
                // returns the position.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        fail("no such row");
    }

    /** Taps an item of the action bar as it stands now. */
    protected static void tapMenu(Activity activity, int id) {
        // A fresh menu is built and passed through create and prepare, so items stand as
        // onPrepareOptionsMenu leaves them now; findItem gives null for an id the activity never
        // added.
        android.view.Menu menu = new android.widget.PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(id));
    }

    /** The device's GPS reports this position. */
    protected static void locationAt(double lat, double lng) {
        android.location.LocationManager manager = (android.location.LocationManager)
                org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // Enables GPS and runs the main looper first, so work posted by the provider change runs
        // before the position is delivered.
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(20);
        // Stamped with the current time, so code that judges a position by its age takes it as
        // fresh.
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /** A place alert the parent's screens would save: arrival, departure and alerts on. */
    protected static com.mimevo.mamabear.Networking.Types.AlertDefinition place(String name, double lat, double lng, double radius) {
        // The address is just the name with a suffix; no geocoding is involved, the coordinates
        // are given directly.
        com.mimevo.mamabear.Networking.Types.AlertDefinition place = new com.mimevo.mamabear.Networking.Types.AlertDefinition();
        place.name = name;
        place.address = name + " address";
        place.latitude = lat;
        place.longitude = lng;
        place.geoFenceRadius = radius;
        place.alertOnArrival = 1;
        place.alertOnDeparture = 1;
        place.alertStatus = 1;
        return place;
    }

    /** The device's picture gallery: one picture, at path. */
    public static class Gallery extends android.content.ContentProvider {
        /**
         * Static so the provider instance Robolectric creates sees the path galleryPicture sets;
         * shared across tests and overwritten by each call.
         */
        public static String path;

        public boolean onCreate() {
            return true;
        }

        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // The path for the file path column, 0 (no rotation) for the orientation.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            // One value per requested column keeps the row matched to the projection; a null
            // projection would throw NullPointerException here.
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = android.provider.MediaStore.Images.Media.DATA.equals(projection[i]) ? path : 0;
            }
            // Always exactly one row, whatever the URI, selection or order.
            cursor.addRow(row);
            return cursor;
        }

        public String getType(android.net.Uri uri) {
            return "image/png";
        }

        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            // Insert, delete and update change nothing; only query and getType matter.
            return uri;
        }

        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Puts one picture, a blue square, in the device's gallery and gives its content URI. */
    protected static android.net.Uri galleryPicture() throws Exception {
        // The temporary file is not deleted here; each call writes a new one.
        java.io.File picture = java.io.File.createTempFile("picture", ".png");
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(64, 96, android.graphics.Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        java.io.FileOutputStream out = new java.io.FileOutputStream(picture);
        // PNG is lossless, so the quality argument has no effect.
        photo.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Gallery.path = picture.getAbsolutePath();
        // Registers the provider under the authority "gallery", which the returned URI names;
        // query ignores the images/1 path.
        org.robolectric.Robolectric.setupContentProvider(Gallery.class, "gallery");
        return android.net.Uri.parse("content://gallery/images/1");
    }

    /**
     * Sets the text directly, with no key events, so key listeners on the field are not called.
     */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
