/*
 * Robolectric tests for the TeamSnap sign-in screen, the news feed's friends and liked-photo rows,
 * and the about screen. feedRow() finds a typed alert row in a NewsView, and the test clicks it to
 * get the Intent for the next screen, which it then builds itself. The liked-photos test uses
 * swipe() and dialogs() to count subscription dialogs as an unpaid parent pages through the
 * photos. A paid parent is then set on the server, and the same Intent is replayed to show that
 * paging goes on to the last photo.
 */
package com.mimevo.mamabear.view.mama.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mimevo.mamabear.AppTest;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.Networking.Types.UserAlert;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.view.mama.NewsFeedItem;
import com.mimevo.mamabear.view.mama.NewsView;
import com.mimevo.mamabear.view.mama.social.friendsAndFollowers.FriendsAndFollowers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TeamsnapFriendsPhotosAboutTest extends AppTest {
    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void teamsnapSignsInWithTheRightAccountAndSignsOut() throws Exception {
        signedInFamily();
        TeamsnapView screen = Robolectric.buildActivity(TeamsnapView.class).setup().get();
        // Waits for the logged-out message, which shows the screen has finished its first check
        // with the server.
        waitFor(() -> text(screen, R.id.messageTextView).equals(context.getString(R.string.teamsnap_message_logged_out)));
        // Login checks the username, then the password, then the server's answer. Each failure is
        // a different toast, so each field is filled in turn to reach the next check.
        screen.findViewById(R.id.loginButton).performClick();
        waitForToast(context.getString(R.string.enter_username));
        type(screen, R.id.usernameEditText, "coach@teamsnap.example");
        screen.findViewById(R.id.loginButton).performClick();
        waitForToast(context.getString(R.string.enter_password));
        type(screen, R.id.passwordEditText, "wrong");
        screen.findViewById(R.id.loginButton).performClick();
        waitForToast(context.getString(R.string.teamsnap_auth_failed));
        type(screen, R.id.passwordEditText, "teamsnap1");
        screen.findViewById(R.id.loginButton).performClick();
        // A good login switches to the logged-in message, hides the login button and marks the
        // parent validated on the server. Logging out restores the button and clears the
        // validation.
        waitFor(() -> text(screen, R.id.messageTextView).equals(context.getString(R.string.teamsnap_message_logged_in)));
        assertEquals(View.GONE, screen.findViewById(R.id.loginButton).getVisibility());
        assertTrue(new MbServices(context).isTeamsnapValidated(mama.id));

        screen.findViewById(R.id.logoutButton).performClick();
        waitFor(() -> screen.findViewById(R.id.loginButton).getVisibility() == View.VISIBLE);
        assertTrue(!new MbServices(context).isTeamsnapValidated(mama.id));
    }

    /**
     * Scans the feed adapter for the first alert row of the given type and builds its view with
     * getView, so it can be clicked without any layout. It throws AssertionError if the feed has
     * no such row.
     */
    View feedRow(NewsView home, UserAlert.AlertType type) {
        ListView feed = (ListView) home.findViewById(R.id.NewsFeed);
        waitFor(() -> feed.getAdapter() != null);
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            NewsFeedItem item = (NewsFeedItem) feed.getAdapter().getItem(i);
            if (item.getNewsFeedType() == NewsFeedItem.NewsFeedType.ALERT && item.getAlert().type == type) {
                return feed.getAdapter().getView(i, null, feed);
            }
        }
        throw new AssertionError("no row of " + type);
    }

    @Test
    public void aFriendsRowOpensTheListHeadedByItsTypeThenTheUpsell() throws Exception {
        signedInFamily();
        // The alert carries one social friend. The test expects it to become a Twitter row whose
        // list shows the name and the screen name with an @ prefix.
        server.addAlert(bo, new JSONObject().put("alertTypeId", 8).put("msg", "Followed By").put("description", "Bo has new followers")
                .put("socialFriends", new JSONArray().put(new JSONObject().put("name", "Zed Z").put("screenName", "zedz").put("id", "7"))));
        NewsView home = Robolectric.buildActivity(NewsView.class).setup().get();
        feedRow(home, UserAlert.AlertType.TWITTER).performClick();
        Intent open = startedOf(home, FriendsAndFollowers.class);
        FriendsAndFollowers list = Robolectric.buildActivity(FriendsAndFollowers.class, open).setup().get();
        assertEquals(context.getString(R.string.social_friends_twitter_followers), text(list, R.id.header));
        ListView rows = (ListView) list.findViewById(R.id.friendsFollowersList);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Zed Z", ((TextView) row.findViewById(R.id.tvFriendName)).getText().toString());
        assertEquals("@zedz", ((TextView) row.findViewById(R.id.tvFriendScreenName)).getText().toString());
        // Unpaid: the subscription dialog follows.
        waitFor(() -> {
            Intent n = shadowOf(list).peekNextStartedActivity();
            return n != null && n.getComponent().getClassName().equals(NotSubscribedDialog.class.getName());
        });
        assertTrue(startedOf(list, NotSubscribedDialog.class).getStringExtra(NotSubscribedDialog.INTENT_EXTRA_MESSAGE).contains("Bo"));
    }

    /**
     * Builds an alert with four liked photos. Photo i has owner "owner" + i, caption "caption " +
     * i and 10 × i likes, so photo 1 shows 10 likes. The image URLs point at paths on the fake
     * server.
     */
    JSONObject likedPhotos() throws Exception {
        JSONArray photos = new JSONArray();
        for (int i = 1; i <= 4; i++) {
            photos.put(new JSONObject().put("fullResolutionUrl", server.base() + "/none" + i + ".jpg").put("ownersUsername", "owner" + i).put("ownersProfilePhotoUrl", server.base() + "/owner" + i + ".jpg")
                    .put("caption", "caption " + i).put("numberOfLikes", 10 * i).put("createdDate", 1700000000000L));
        }
        return new JSONObject().put("alertTypeId", 30).put("description", "Bo liked photos").put("likedPhotos", photos);
    }

    /**
     * A leftward drag from x 300 to x 50 within 100 ms, far and fast enough for the pager to move
     * to the next page.
     */
    static void swipe(View pager) {
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 300, 0));
    }

    /** How many NotSubscribedDialogs the screen has opened since last asked. */
    static int dialogs(ScreenSlidePagerActivity slides) {
        int dialogs = 0;
        // Drains every queued started Intent, not only dialog ones, so later counts start from an
        // empty queue.
        for (Intent started; (started = shadowOf(slides).getNextStartedActivity()) != null; ) {
            dialogs += NotSubscribedDialog.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
        }
        return dialogs;
    }

    @Test
    public void likedPhotosShowTheirDetailsAndAnUnpaidParentIsStoppedAfterTheSecond() throws Exception {
        signedInFamily();
        server.addAlert(bo, likedPhotos());
        NewsView home = Robolectric.buildActivity(NewsView.class).setup().get();
        feedRow(home, UserAlert.AlertType.INSTAGRAM_LIKED_MEDIA).performClick();
        Intent open = startedOf(home, ScreenSlidePagerActivity.class);
        // The parent has seen the subscription upsell; the liking tutorial is still shown once.
        prefs().edit().putBoolean("hasDisplayedSubscriptionDialog", true).commit();
        ScreenSlidePagerActivity slides = Robolectric.buildActivity(ScreenSlidePagerActivity.class, open).setup().get();
        ViewPager pager = (ViewPager) slides.findViewById(R.id.pager);
        waitFor(() -> pager.getChildCount() > 0);
        View first = null;
        // The page on screen is the child whose left edge equals the pager's scroll offset. The
        // other children are pages kept off screen.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                first = pager.getChildAt(i);
            }
        }
        assertEquals("Photo by owner1", ((TextView) first.findViewById(R.id.tvNameCaption)).getText().toString());
        assertEquals("10 likes", ((TextView) first.findViewById(R.id.tvLikedCount)).getText().toString());
        assertEquals("\"caption 1\"", ((TextView) first.findViewById(R.id.tvCaption)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.tvChildLikedThis)).getText().toString().contains("Bo"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.rlTutorialOverlay).getVisibility());
        // Showing the overlay also records that the tutorial was shown, so the flag is already
        // true here.
        assertTrue(prefs().getBoolean("hasDisplayedInstagramLikesTutorial", false));

        // The second photo is one swipe away; the first blocked swipe stays there and opens one dialog.
        swipe(pager);
        // The first swipe to photo 2 starts no dialog. The second swipe is blocked at index 1 and
        // starts exactly one.
        waitFor(() -> pager.getCurrentItem() == 1);
        assertEquals(0, dialogs(slides));
        swipe(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, dialogs(slides));

        // A paid parent swipes on to the last.
        while (shadowOf(slides).getNextStartedActivity() != null) {
        }
        // 86400000 ms is one day, so the parent is paid for 30 days from now. The stored
        // paidThroughDate is removed so the new screen cannot start from the unpaid value saved
        // earlier.
        server.setPaidThrough(mama, System.currentTimeMillis() + 86400000L * 30);
        prefs().edit().remove("paidThroughDate").commit();
        ScreenSlidePagerActivity paid = Robolectric.buildActivity(ScreenSlidePagerActivity.class, open).setup().get();
        ViewPager pager2 = (ViewPager) paid.findViewById(R.id.pager);
        // Jumps to each page without animation and swipes from it. This ends on index 3, the last
        // of the four photos, and no dialog is started on the way.
        for (int i = 1; i <= 3; i++) {
            pager2.setCurrentItem(i, false);
            swipe(pager2);
        }
        waitFor(() -> pager2.getCurrentItem() == 3);
        Intent started = shadowOf(paid).getNextStartedActivity();
        assertTrue(String.valueOf(started), started == null);
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsPages() throws Exception {
        signedInFamily();
        AboutMamabear about = Robolectric.buildActivity(AboutMamabear.class).setup().get();
        assertEquals("Version 1.0", text(about, R.id.versionTextView));
        about.findViewById(R.id.privacyPolicyTextView).performClick();
        // Each link row starts a view Intent whose data is the URL from the matching string
        // resource.
        assertEquals(context.getString(R.string.url_privacy), shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.termsOfServiceTextView).performClick();
        assertEquals(context.getString(R.string.url_tos), shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.faqsTextView).performClick();
        assertEquals(context.getString(R.string.url_faq), shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.feedbackTextView).performClick();
        // The feedback Intent arrives after async work, and the email send Intent is nested inside
        // it as EXTRA_INTENT, as a chooser holds it.
        final Intent[] mail = new Intent[1];
        waitFor(() -> (mail[0] = shadowOf(about).getNextStartedActivity()) != null);
        Intent send = mail[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@app-support.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
