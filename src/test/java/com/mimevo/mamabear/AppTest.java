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

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start();
        context = RuntimeEnvironment.getApplication();
        MbHttp.setUrlSharedPreferences(context);
        // The app keeps a Util built on the first context it saw; each test has a new application.
        java.lang.reflect.Field util = com.mimevo.mamabear.util.AppUtil.class.getDeclaredField("aUtil");
        util.setAccessible(true);
        util.set(null, null);
    }

    protected SharedPreferences prefs() {
        return context.getSharedPreferences("MamaBearPreferences", 0);
    }

    /** Runs the main looper until the condition holds (background threads talk to the server). */
    protected static void waitFor(Callable<Boolean> condition) {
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
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /** The text of the latest toast (the app's toasts carry their text in a custom view). */
    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        View view = toast.getView();
        return view == null ? ShadowToast.getTextOfLatestToast() : firstText(view);
    }

    protected static void waitForToast(final String text) {
        waitFor(() -> text.equals(toastText()));
    }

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

    /** The next activity the screen started, waiting for it. */
    protected static Intent nextStarted(final Activity activity) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
