/*
 * Checks what a signed-in parent's session sends to the backend and how logout ends it. loginAnn
 * creates a parent with one child, signs in and reports the app in the foreground; one test taps
 * logout in the drawer of the parent's home, the other reads the sessions the server logged.
 */
package com.mimevo.mamabear.view.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import backend.BackendServer;

import com.mimevo.mamabear.AppTest;
import com.mimevo.mamabear.MyApplication;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.AppUtil;
import com.mimevo.mamabear.util.DateUtil;
import com.mimevo.mamabear.view.mama.NavDrawerItem;
import com.mimevo.mamabear.view.mama.NewsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTest {

    private BackendServer.User loginAnn() throws Exception {
        BackendServer.User mama = server.addParent("Ann Lee", "5551234567", "ann@example.com", "secret1");
        server.addCub(mama, "Bo", "5550000001", "", "orange", "");
        signIn("5551234567", "secret1");
        // Called directly so a foreground report follows the sign-in.
        com.mimevo.mamabear.util.AppUtil.trackAppForegroundStatus(context);
        return mama;
    }

    @Test
    public void loggingOutFromTheDrawerClearsTheLoginAndReturnsToTheWelcomeScreen() throws Exception {
        loginAnn();
        NewsView home = Robolectric.buildActivity(NewsView.class).setup().get();
        ListView drawer = (ListView) home.findViewById(R.id.list_slidermenu);
        openDrawer(home, R.id.drawer_layout, drawer);
        // The explicit type argument tells tapRow the adapter's item class, so it can pick the row
        // whose type is LOGOUT.
        AppTest.<NavDrawerItem>tapRow(drawer, item -> item.getType() == NavDrawerItem.MenuItemType.LOGOUT);
        waitFor(() -> !prefs().getBoolean("authenticated", false));
        startedOf(home, WelcomeView.class);
    }

    @Test
    public void sessionsAndTheDailyReLoginReachTheServer() throws Exception {
        BackendServer.User mama = loginAnn();
        // The server keeps every session post with a state taken from the last path segment, so
        // the first entry reads foreground.
        waitFor(() -> server.sessions().size() == 1);
        assertEquals("foreground", server.sessions().get(0).getString("state"));
        assertEquals(String.valueOf(mama.id), server.sessions().get(0).getString("userId"));

        // Five seconds after the last screen pauses, the app counts as in the background.
        ((MyApplication) context).startActivityTransitionTimer();
        waitFor(() -> server.sessions().size() == 2);
        assertEquals("background", server.sessions().get(1).getString("state"));

        // Coming back on a later day logs in again with the stored credentials.
        mama.name = "Ann Lee-Smith";
        // A long-past lastUpdateDate makes this return count as a new day; the changed server name
        // can only arrive through a fresh login reply, so seeing it proves the re-login ran.
        prefs().edit().putString("lastUpdateDate", "2000-01-01").commit();
        AppUtil.trackAppForegroundStatus(context);
        waitFor(() -> DateUtil.getTodayDateString().equals(prefs().getString("lastUpdateDate", ""))
                && "Ann Lee-Smith".equals(prefs().getString("mamaName", "")));
        // At least three entries, the foreground, the background and this return; more are
        // allowed.
        assertFalse(server.sessions().size() < 3);
    }
}
