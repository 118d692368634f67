/*
 * Drives the subscription screen and the parent's news feed under Robolectric against the
 * in-memory backend, checking what an unpaid and a paid family see. screen() builds the family,
 * optionally marks it paid, signs the parent in and waits for prices; each test then clicks the
 * real views and reads their text. Purchases go through PlayBillingStore, whose pay-or-not switch
 * is static, so it is reset after every test. A paid purchase reaches the server's
 * validatePurchase, which moves the family's paid-through date, and the tests read that date back
 * through MbServices.
 */
package com.mimevo.mamabear.view.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingStore;
import com.mimevo.mamabear.AppTest;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.view.mama.NewsFeedItem;
import com.mimevo.mamabear.view.mama.NewsView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest extends AppTest {
    /**
     * One day in milliseconds, 86,400,000. It is a long so callers' multiples stay in long
     * arithmetic: as an int, 60 * DAY would be 5,184,000,000 and overflow past 2,147,483,647.
     */
    static final long DAY = 24L * 3600 * 1000;

    /**
     * The store's setting is static and outlives a test, so a test that turned paying on would
     * otherwise make the next test's purchases succeed.
     */
    @After
    public void storeAnswersUnpaidAgain() {
        PlayBillingStore.setPurchasesSucceed(false);
    }

    /**
     * A paidThrough of 0 or less leaves the family unpaid. The date is set at the server before
     * the screen is built, so the screen's first load can see it.
     */
    SubscriptionView screen(long paidThrough) throws Exception {
        family();
        if (paidThrough > 0) {
            server.setPaidThrough(mama, paidThrough);
        }
        signIn(mama.phone, "secret1");
        SubscriptionView screen = Robolectric.buildActivity(SubscriptionView.class).setup().get();
        // The twelve-month title starts with "$" only once a price is filled in, so the assertions
        // don't run before the prices arrive.
        waitFor(() -> text(screen, R.id.twelveTitleTextView).startsWith("$"));
        return screen;
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the
     * screen has no such view.
     */
    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void anUnpaidParentsPurchaseEndsUnpaidUnlessTheStorePays() throws Exception {
        SubscriptionView screen = screen(0);
        assertEquals("$24.99", text(screen, R.id.twelveTitleTextView));
        assertEquals("Six months of every premium feature", text(screen, R.id.sixSubTitleTextView));
        assertEquals(context.getString(R.string.subs_option_priority_support), text(screen, R.id.tvSubscriptionDesc5));
        screen.findViewById(R.id.freeButton).performClick();
        // Choosing free hides the row holding the third description: the TextView's parent, not
        // the TextView, goes GONE.
        assertEquals(View.GONE, ((View) screen.findViewById(R.id.tvSubscriptionDesc3).getParent()).getVisibility());
        assertEquals(context.getString(R.string.subscribe_button_select), text(screen, R.id.bottomButtonTextView));
        screen.findViewById(R.id.sixButton).performClick();
        assertEquals(context.getString(R.string.subscribe_button_purchase), text(screen, R.id.bottomButtonTextView));

        // The store ends the flow unpaid: nothing changes, at the server either.
        screen.findViewById(R.id.bottomImageButton).performClick();
        assertFalse(screen.isFinishing());
        MbServices services = new MbServices(context);
        assertEquals(0L, (long) services.getMyOwnedProducts(null).paidThroughEpoch);
        // A cached date is planted so the paid purchase below can be seen removing it.
        prefs().edit().putLong("paidThroughDate", 1L).commit();

        // A store set to pay by the test: verified, granted six months by the server, consumed,
        // the cached date dropped.
        PlayBillingStore.setPurchasesSucceed(true);
        screen.findViewById(R.id.bottomImageButton).performClick();
        waitFor(screen::isFinishing);
        assertFalse(prefs().contains("paidThroughDate"));
        assertTrue(prefs().getBoolean("subscriptionChangedFlag", false));
        // Today plus six calendar months, as the server adds the SKU's months with Calendar.MONTH
        // from now for a family with no date yet. Only MM/dd/yyyy is compared, so the milliseconds
        // between the two clocks don't matter; a purchase on 08/31 gives 02/28 on both sides.
        java.util.Calendar sixMonths = java.util.Calendar.getInstance();
        sixMonths.add(java.util.Calendar.MONTH, 6);
        String date = new SimpleDateFormat("MM/dd/yyyy").format(sixMonths.getTime());
        assertEquals(date, new SimpleDateFormat("MM/dd/yyyy").format(new Date(services.getMyOwnedProducts(null).paidThroughEpoch)));
        assertTrue(new MamaBearUtil(context).isSubscribed().isSubscribed);
        // A newly built screen must show the date too, so the purchase holds beyond the screen
        // that made it.
        SubscriptionView reopened = Robolectric.buildActivity(SubscriptionView.class).setup().get();
        waitFor(() -> text(reopened, R.id.tvPaidThroughDate).contains(date));

        // A token the store did not issue is refused.
        try {
            // The server looks the token up in the store's issued purchases; this one was never
            // issued, so it answers failure, which MbServices is expected to raise as
            // MamaBearServicesError.
            services.validatePurchase("subscription.long.duration", "not-from-the-store", "GPA.0");
            fail("granted a purchase the store never made");
        } catch (MbServices.MamaBearServicesError expected) {
        }
    }

    @Test
    public void aPaidParentSeesTheDateAndCanRenewOnlyInTheLastWeek() throws Exception {
        // Twenty days ahead is outside the last week, so the button offers back rather than renew.
        long paid = System.currentTimeMillis() + 20 * DAY;
        SubscriptionView screen = screen(paid);
        String date = new SimpleDateFormat("MM/dd/yyyy").format(new Date(paid));
        waitFor(() -> text(screen, R.id.tvPaidThroughDate).contains(date));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvPaidThroughDate).getVisibility());
        assertEquals(context.getString(R.string.subscribe_button_back), text(screen, R.id.bottomButtonTextView));

        // Three days out falls in the last week; a new screen is built because the first already
        // loaded the twenty-day date.
        server.setPaidThrough(mama, System.currentTimeMillis() + 3 * DAY);
        SubscriptionView renewing = Robolectric.buildActivity(SubscriptionView.class).setup().get();
        waitFor(() -> context.getString(R.string.subscribe_button_renew).equals(text(renewing, R.id.bottomButtonTextView)));
    }

    @Test
    public void theFeedCarriesAdAndSubscribeRowsUntilTheFamilyPays() throws Exception {
        family();
        // Alerts of type 12 make enough rows for feedKinds's wait for at least 16 to end, counting
        // the rows the app adds.
        for (int i = 0; i < 8; i++) {
            server.addAlert(bo, new JSONObject().put("alertTypeId", 12).put("description", "pick up " + i));
        }
        signIn(mama.phone, "secret1");
        List<NewsFeedItem.NewsFeedType> kinds = feedKinds();
        assertTrue(kinds.contains(NewsFeedItem.NewsFeedType.AD));
        assertTrue(kinds.contains(NewsFeedItem.NewsFeedType.SUBSCRIPTION_MESSAGE));

        // The cached paidThroughDate is dropped along with the new server date, so the next feed
        // is not built on the date stored while unpaid.
        server.setPaidThrough(mama, System.currentTimeMillis() + 60 * DAY);
        prefs().edit().remove("paidThroughDate").commit();
        kinds = feedKinds();
        assertFalse(kinds.contains(NewsFeedItem.NewsFeedType.AD));
        assertFalse(kinds.contains(NewsFeedItem.NewsFeedType.SUBSCRIPTION_MESSAGE));
    }

    /** The kinds of the rows of the parent's feed, each row drawn. */
    List<NewsFeedItem.NewsFeedType> feedKinds() {
        NewsView home = Robolectric.buildActivity(NewsView.class).setup().get();
        ListView feed = (ListView) home.findViewById(R.id.NewsFeed);
        waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() >= 16);
        List<NewsFeedItem.NewsFeedType> kinds = new ArrayList<NewsFeedItem.NewsFeedType>();
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            kinds.add(((NewsFeedItem) feed.getAdapter().getItem(i)).getNewsFeedType());
            // Asking each row for its view builds its layout, so a row kind that cannot be drawn
            // fails here.
            assertTrue(feed.getAdapter().getView(i, null, feed) != null);
        }
        return kinds;
    }
}
