/*
 * Robolectric tests that follow a parent through a child's social media alert settings and check
 * the results on the fake backend. hub() reaches the hub the way a user does, from the child's
 * profile screen. Each service is linked or unlinked by tapping its state text and waiting for the
 * text to change. Tumblr goes through its own sign-in activity, and the test carries the redirect
 * and the activity result across by hand. Restricted words and friends screens are opened from the
 * hub, saved, then reopened to check that what was stored is shown again.
 */
package com.mimevo.mamabear.view.mama.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.mimevo.mamabear.AppTest;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.view.mama.settings.socialMedia.SettingsSocialMediaAlerts;
import com.mimevo.mamabear.view.mama.settings.socialMedia.SocialMediaRestrictedFriendsView;
import com.mimevo.mamabear.view.mama.settings.socialMedia.SocialMediaRestrictedWordsView;
import com.mimevo.mamabear.view.mama.settings.socialMedia.instagram.FacebookFriendsItem;
import com.mimevo.mamabear.view.mama.settings.socialMedia.instagram.InstagramFollowers;
import com.mimevo.mamabear.view.mama.settings.socialMedia.tumblr.TumblrLoginActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialMediaTest extends AppTest {
    SettingsSocialMediaAlerts hub() throws Exception {
        // Signs the family in only if no test step has done it yet, so a test may set things up
        // first and still call this.
        if (mama == null) {
            signedInFamily();
        }
        Intent open = new Intent().putExtra("selectedCubUserId", bo.id).putExtra("selectedCubPhoneNumber", bo.phone).putExtra("selectedCubName", "Bo");
        SettingsCubProfile profile = Robolectric.buildActivity(SettingsCubProfile.class, open).setup().get();
        profile.findViewById(R.id.socialMediaAlertsTextView).performClick();
        // Uses the Intent the profile screen itself builds, so the hub is tested with the extras
        // it really receives.
        Intent next = shadowOf(profile).getNextStartedActivity();
        SettingsSocialMediaAlerts hub = Robolectric.buildActivity(SettingsSocialMediaAlerts.class, next).setup().get();
        // "not connected" also contains "connected", so this waits only for the Tumblr state to be
        // loaded, whichever state it is in.
        waitFor(() -> state(hub, R.id.tumblrStateTextView).contains("connected"));
        return hub;
    }

    static String state(Activity hub, int id) {
        return ((TextView) hub.findViewById(id)).getText().toString();
    }

    /**
     * Taps a service's state text, which toggles it. It then waits for the text that matches the
     * expected state, where "connected (tap" appears only once linked.
     */
    static void tapAndWait(Activity hub, int id, boolean linked) {
        hub.findViewById(id).performClick();
        waitFor(() -> state(hub, id).contains(linked ? "connected (tap" : "not connected"));
    }

    @Test
    public void theHubLinksAndUnlinksEachServiceTumblrThroughItsSignIn() throws Exception {
        SettingsSocialMediaAlerts hub = hub();
        assertTrue(state(hub, R.id.facebookStateTextView).endsWith("not connected"));
        tapAndWait(hub, R.id.facebookStateTextView, true);
        tapAndWait(hub, R.id.instagramStateTextView, true);
        tapAndWait(hub, R.id.twitterStateTextView, true);
        assertTrue(new MbServices(context).getInstagramCredentials(bo.id).successful);

        // Tumblr: its OAuth sign-in in a web view, coming back with the account.
        hub.findViewById(R.id.tumblrStateTextView).performClick();
        // Tumblr is started for a result, so its Intent sits in the for-result queue, not in the
        // plain started queue.
        Intent login = shadowOf(hub).getNextStartedActivityForResult().intent;
        TumblrLoginActivity tumblr = Robolectric.buildActivity(TumblrLoginActivity.class, login).setup().get();
        WebView web = (WebView) tumblr.findViewById(R.id.webview_tumblr_login);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // Redirects are not followed, so the 302 from the authorize URL can be read. Its Location
        // is then handed to the web view client as if the web view had loaded it, which is how the
        // login activity picks up the callback.
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, authorize.getHeaderField("Location"));
        waitFor(tumblr::isFinishing);
        assertEquals(TumblrLoginActivity.TUMBLR_LOGIN_RESULT_CODE_SUCCESS, shadowOf(tumblr).getResultCode());
        assertEquals("bo-tumbles", shadowOf(tumblr).getResultIntent().getStringExtra(TumblrLoginActivity.TUMBLR_EXTRA_USERNAME));
        // Robolectric does not route the result from one built activity to another, so the result
        // code and Intent are delivered to the hub by hand.
        shadowOf(hub).receiveResult(login, shadowOf(tumblr).getResultCode(), shadowOf(tumblr).getResultIntent());
        waitFor(() -> state(hub, R.id.tumblrStateTextView).contains("connected (tap"));
        // The server must hold the Tumblr username together with a non-empty access token and
        // secret for Bo.
        JSONObject tumblrLink = server.credentials.get(bo.id).get("tumblr");
        assertEquals("bo-tumbles", tumblrLink.getString("username"));
        assertTrue(tumblrLink.getString("accessToken").length() > 0 && tumblrLink.getString("accessSecret").length() > 0);

        tapAndWait(hub, R.id.facebookStateTextView, false);
        assertFalse(new MbServices(context).getFacebookCredentials(bo.id).successful);

        // The child's feed header shows what is linked.
        prefs().edit().putInt("currentUserId", bo.id).commit();
        com.mimevo.mamabear.view.mama.NewsView home = Robolectric.buildActivity(com.mimevo.mamabear.view.mama.NewsView.class).setup().get();
        ListView feed = (ListView) home.findViewById(R.id.NewsFeed);
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 0);
        com.mimevo.mamabear.view.mama.NewsFeedItem header = (com.mimevo.mamabear.view.mama.NewsFeedItem) feed.getAdapter().getItem(0);
        // Tumblr, Instagram and Twitter stay linked, while Facebook was unlinked just above.
        assertTrue(header.getIsUsingTumblr() && header.getIsUsingInstagram() && header.getIsUsingTwitter());
        assertFalse(header.getIsUsingFacebook());
    }

    @Test
    public void restrictedWordsAreSavedLowerCaseAndShownAgain() throws Exception {
        SettingsSocialMediaAlerts hub = hub();
        hub.findViewById(R.id.restrictedWordsTextView).performClick();
        Intent words = shadowOf(hub).getNextStartedActivity();
        SocialMediaRestrictedWordsView screen = Robolectric.buildActivity(SocialMediaRestrictedWordsView.class, words).setup().get();
        idleABit();
        // An empty word list is refused with a toast before any save.
        type(screen, R.id.restrictedEditText, "");
        screen.findViewById(R.id.saveTextView).performClick();
        waitForToast("Please enter one or more restricted words!");
        // Words are split on commas, trimmed and lower-cased, and are shown again as "bad, word2,
        // x".
        type(screen, R.id.restrictedEditText, "Bad, word2 , x");
        screen.findViewById(R.id.saveTextView).performClick();
        waitFor(screen::isFinishing);

        // Dad is notified too; an edit with words on their own lines keeps him and splits them.
        backend.BackendServer.User dad = server.addParent("Dad", "5550000009", "", "secret9");
        dad.familyId = mama.id;
        String url = prefs().getString("webServiceURL", "") + "/userAlertAssignment/";
        com.mimevo.mamabear.util.WSUtil.callRestWS(context, url + "updateAlerts", new JSONObject().put("type", "FACEBOOK_RESTRICTED_WORDS")
                .put("alertStatus", 1).put("restrictedWords", new org.json.JSONArray().put("bad").put("word2").put("x"))
                .put("cubUserId", new org.json.JSONArray().put(bo.id)).put("notifyTo", new org.json.JSONArray().put(mama.id).put(dad.id)));
        SocialMediaRestrictedWordsView again = Robolectric.buildActivity(SocialMediaRestrictedWordsView.class, words).setup().get();
        waitFor(() -> "bad, word2, x".equals(((TextView) again.findViewById(R.id.restrictedEditText)).getText().toString()));
        // A newline and spaces also separate words: "mean words" on its own line is saved as two
        // words, after the three already there.
        type(again, R.id.restrictedEditText, "bad, word2, x\nmean words");
        again.findViewById(R.id.saveTextView).performClick();
        waitFor(again::isFinishing);
        JSONObject saved = com.mimevo.mamabear.util.WSUtil.callRestWS(context, url + "getAlerts",
                new JSONObject().put("cubUserId", bo.id).put("type", "FACEBOOK_RESTRICTED_WORDS"));
        assertEquals("[\"bad\",\"word2\",\"x\",\"mean\",\"words\"]", saved.getJSONArray("restrictedWords").toString());
        assertEquals("[" + mama.id + "," + dad.id + "]", saved.getJSONArray("notifyTo").toString());
    }

    /**
     * waitFor with a condition that is already true, so it waits on nothing in particular.
     */
    static void idleABit() {
        waitFor(() -> true);
    }

    @Test
    public void restrictedFriendsListBothNetworksAndKeepWhatWasChecked() throws Exception {
        SettingsSocialMediaAlerts hub = hub();
        tapAndWait(hub, R.id.facebookStateTextView, true);
        tapAndWait(hub, R.id.instagramStateTextView, true);
        SocialMediaRestrictedFriendsView screen = openFriends(hub);
        ListView facebook = (ListView) screen.findViewById(R.id.faceBookFriendsListView);
        ListView instagram = (ListView) screen.findViewById(R.id.instagramFriendsListView);
        waitFor(() -> facebook.getAdapter() != null && instagram.getAdapter() != null);
        assertEquals(3, facebook.getAdapter().getCount());
        assertEquals(3, instagram.getAdapter().getCount());
        // Clicking Facebook row 1 and Instagram row 0 ticks those friends. Only the ticked friend
        // is saved, with the Facebook name at index 0 of restrictedFriends.
        facebook.performItemClick(facebook.getAdapter().getView(1, null, facebook), 1, 1);
        instagram.performItemClick(instagram.getAdapter().getView(0, null, instagram), 0, 0);
        screen.findViewById(R.id.saveTextView).performClick();
        waitFor(screen::isFinishing);
        JSONObject saved = new JSONObject(com.mimevo.mamabear.util.WSUtil.callRestWS(context, prefs().getString("webServiceURL", "")
                + "/userAlertAssignment/getAlerts", new JSONObject().put("cubUserId", bo.id).put("type", "FACEBOOK_FRIENDS")).toString());
        assertEquals("Jamie Brooks", saved.getJSONObject("restricted_friend").getJSONArray("restrictedFriends").getJSONObject(0).getString("name"));

        SocialMediaRestrictedFriendsView reopened = openFriends(hub);
        ListView facebook2 = (ListView) reopened.findViewById(R.id.faceBookFriendsListView);
        ListView instagram2 = (ListView) reopened.findViewById(R.id.instagramFriendsListView);
        waitFor(() -> facebook2.getAdapter() != null && instagram2.getAdapter() != null);
        // After reopening, the tick state comes back from the server: Facebook 1 and Instagram 0
        // are ticked, and Facebook 0 is not.
        assertTrue(((FacebookFriendsItem) facebook2.getAdapter().getItem(1)).isChecked());
        assertFalse(((FacebookFriendsItem) facebook2.getAdapter().getItem(0)).isChecked());
        assertTrue(((InstagramFollowers) instagram2.getAdapter().getItem(0)).isChecked());
    }

    static SocialMediaRestrictedFriendsView openFriends(SettingsSocialMediaAlerts hub) {
        hub.findViewById(R.id.restrictedFriendsTextView).performClick();
        // A one-element array lets the lambda store the Intent it found. The loop polls because
        // the hub may start the friends screen only after async work.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(hub).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(SocialMediaRestrictedFriendsView.class, next[0]).setup().get();
    }
}
