/*
 * Checks the parent's shell around the news screen: the navigation drawer's rows and the screen
 * each opens, the share dialog, and the rating prompt. home() builds the family with a second
 * parent in it, signs mama in and opens NewsView, reusing NewsViewTest.feed to wait for the first
 * load. Each test then opens the drawer or reacts to a started activity, taps through AppTest's
 * tapRow, and checks the intents the screen started.
 */
package com.mimevo.mamabear.view.mama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import backend.BackendServer;

import com.mimevo.mamabear.AppTest;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.view.mama.settings.AboutMamabear;
import com.mimevo.mamabear.view.mama.settings.SettingsEditMamaProfile;
import com.mimevo.mamabear.view.mama.settings.SettingsPageView;
import com.mimevo.mamabear.view.mama.settings.TeamsnapView;
import com.mimevo.mamabear.view.purchase.SubscriptionView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ParentShellTest extends AppTest {
    NewsView home() throws Exception {
        family();
        BackendServer.User dad = server.addParent("Dad", "5550000009", "dad@example.com", "secret9");
        // Setting familyId to mama's id joins the second parent to her family, so he is listed
        // among the guardians.
        dad.familyId = mama.id;
        signIn(mama.phone, "secret1");
        NewsView home = Robolectric.buildActivity(NewsView.class).setup().get();
        waitFor(() -> NewsViewTest.feed(home).getAdapter() != null);
        return home;
    }

    @Test
    public void theDrawerListsTheFamilyAndEachItemOpensItsScreen() throws Exception {
        NewsView home = home();
        // The parent has sent a fix, so she shows as tracked.
        ListView drawer = (ListView) home.findViewById(R.id.list_slidermenu);
        // Sends one fix for mama so the drawer marks her as tracked; the other guardian has sent
        // none and must show as untracked.
        signInFix();
        openDrawer(home, R.id.drawer_layout, drawer);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            NavDrawerItem item = (NavDrawerItem) drawer.getAdapter().getItem(i);
            titles.add(item.getTitle());
            if (item.getType() == NavDrawerItem.MenuItemType.MAMA) {
                assertTrue(item.getLocationTrackingStatus());
            }
            if (item.getType() == NavDrawerItem.MenuItemType.GUARDIAN) {
                assertEquals(false, item.getLocationTrackingStatus());
            }
        }
        // The drawer mixes section titles in capitals with family members and actions, in this
        // exact order.
        assertEquals("[Family, CHILDREN, Bo, GUARDIANS, Ann Lee, Dad, SETTINGS, Add child, Add guardian, Edit settings, "
                + "Subscription, TeamSnap, Log out, OTHER OPTIONS, About, Share]", titles.toString());
        // A row keeps its shade however often the list draws it.
        int bo = titles.indexOf("Bo");
        // getView is called twice for the same position with no recycled view and the background
        // colours compared, so the shade must not depend on how often a row is drawn.
        assertEquals(((android.graphics.drawable.ColorDrawable) drawer.getAdapter().getView(bo, null, drawer).getBackground()).getColor(),
                ((android.graphics.drawable.ColorDrawable) drawer.getAdapter().getView(bo, null, drawer).getBackground()).getColor());

        // LinkedHashMap keeps the tap order fixed; GUARDIAN and ADD_GUARDIAN both lead to
        // SettingsAddGuardian.
        Map<NavDrawerItem.MenuItemType, Class<?>> screens = new LinkedHashMap<NavDrawerItem.MenuItemType, Class<?>>();
        screens.put(NavDrawerItem.MenuItemType.ADD_CHILD, SettingsAddChild.class);
        screens.put(NavDrawerItem.MenuItemType.ADD_GUARDIAN, SettingsAddGuardian.class);
        screens.put(NavDrawerItem.MenuItemType.GUARDIAN, SettingsAddGuardian.class);
        screens.put(NavDrawerItem.MenuItemType.MAMA, SettingsEditMamaProfile.class);
        screens.put(NavDrawerItem.MenuItemType.SETTINGS, SettingsPageView.class);
        screens.put(NavDrawerItem.MenuItemType.SUBSCRIPTION, SubscriptionView.class);
        screens.put(NavDrawerItem.MenuItemType.TEAMSNAP_SETTINGS, TeamsnapView.class);
        screens.put(NavDrawerItem.MenuItemType.ABOUT, AboutMamabear.class);
        for (Map.Entry<NavDrawerItem.MenuItemType, Class<?>> screen : screens.entrySet()) {
            AppTest.<NavDrawerItem>tapRow(drawer, item -> item.getType() == screen.getKey());
            startedOf(home, screen.getValue());
        }
    }

    private void signInFix() throws Exception {
        // Builds the fix with every field as a string and sends it through the app's own
        // networking class under mama's phone.
        com.mimevo.mamabear.dto.Location fix = new com.mimevo.mamabear.dto.Location();
        fix.setLat("39.7990000");
        fix.setLng("-89.6440000");
        fix.setDateTime("2026-12-15 10:00:00 UTC");
        fix.setAccuracy("10");
        new com.mimevo.mamabear.Networking.MbServices(context).sendLocationUpdate(mama.phone, "esn", fix);
    }

    @Test
    public void shareHandsEmailAndTwitterToTheirApps() throws Exception {
        NewsView home = home();
        ListView drawer = (ListView) home.findViewById(R.id.list_slidermenu);
        openDrawer(home, R.id.drawer_layout, drawer);
        AppTest.<NavDrawerItem>tapRow(drawer, item -> item.getType() == NavDrawerItem.MenuItemType.SHARE_MAMABEAR);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button's share is handed to a system chooser, so the wait looks for
        // ACTION_CHOOSER.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> Intent.ACTION_CHOOSER.equals(lastAction(home)));

        // No Twitter app on this device: the app says so.
        tapRow(drawer, (NavDrawerItem item) -> item.getType() == NavDrawerItem.MenuItemType.SHARE_MAMABEAR);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> "Sorry, You don't have a twitter app installed".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Pops one started intent and returns null once none remain; each call consumes an intent, so
     * the chooser wait drains until one matches.
     */
    private static String lastAction(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getAction();
    }

    @Test
    public void aParentWhoHasNotRatedIsAskedAndTheRatingIsRecorded() throws Exception {
        NewsView home = home();
        // A one-slot array lets the lambda store the intent it found, since locals captured by a
        // lambda must be effectively final.
        final org.robolectric.shadows.ShadowActivity.IntentForResult[] asked = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        waitFor(() -> (asked[0] = shadowOf(home).getNextStartedActivityForResult()) != null);
        Intent review = asked[0].intent;
        assertEquals(AppReviewView.class.getName(), review.getComponent().getClassName());

        AppReviewView dialog = Robolectric.buildActivity(AppReviewView.class, review).setup().get();
        dialog.findViewById(R.id.ibStar5).performClick();
        dialog.findViewById(R.id.bRate).performClick();
        // Five stars then Rate must finish with RESULT_OK and the rating 5 in the Rating extra.
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(5, shadowOf(dialog).getResultIntent().getIntExtra("Rating", 0));

        // The result is passed back under the request code the screen used, so home handles it as
        // its own.
        home.onActivityResult(asked[0].requestCode, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        waitFor(() -> server.ratings.containsKey(mama.id));
        assertEquals("[5]", server.ratings.get(mama.id).toString());
        // Once the rating is recorded, the screen must open a page whose data URI names the app's
        // package.
        waitFor(() -> {
            Intent next = shadowOf(home).getNextStartedActivity();
            return next != null && next.getData() != null && next.getData().toString().contains("details?id=com.mimevo.mamabear");
        });
    }
}
