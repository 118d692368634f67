/*
 * Checks the welcome tour under Robolectric: which buttons the first page shows, and how swipes
 * and arrow buttons move the HorizontalPager while the ViewPager of dots follows. swipe
 * synthesizes a down, five moves and an up; settle then runs the main looper for two seconds so
 * scroll animations end before positions are read. It needs no backend or sign-in.
 */
package com.mimevo.mamabear.view.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.scrollview.HorizontalPager;
import com.mimevo.mamabear.view.signup.RegisterAccount;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The fixed screen size gives the views a real layout, so the pager's width is above zero and
 * scroll positions can be compared with whole page widths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WelcomeTourTest {

    private WelcomeView start() {
        return Robolectric.buildActivity(WelcomeView.class).setup().get();
    }

    /**
     * Advances the paused main looper by two seconds, running the scroll and snap animations
     * posted to it.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * A 120 ms drag at y = 300: down at fromX, five moves 20 ms apart each a fifth further, up at
     * toX. From 324 to 72 on a 360-pixel pager, the moves land at 273.6, 223.2, 172.8, 122.4 and
     * 72.
     */
    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 300, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void firstScreenOffersChildLoginGuardianLoginAndRegister() {
        WelcomeView activity = start();
        HorizontalPager pager = (HorizontalPager) activity.findViewById(R.id.horizontal_pager);
        // Six pages, scrolled to the first.
        assertEquals(6, pager.getChildCount());
        assertEquals(0, pager.getScrollX());
        // The pages sit below the "Welcome to MAMABEAR" header, the dots below them.
        assertTrue(pager.getTop() >= activity.findViewById(R.id.welcomeHeader).getBottom());
        assertTrue(activity.findViewById(R.id.page_control).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvChildLoginButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvGuardianLoginButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvGetStartedButton).getVisibility());

        activity.findViewById(R.id.tvRegisterButton).performClick();
        assertEquals(RegisterAccount.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void swipingAndArrowsMoveThroughTheTourAndTheDotsFollowToTheEnd() {
        WelcomeView activity = start();
        HorizontalPager pager = (HorizontalPager) activity.findViewById(R.id.horizontal_pager);
        ViewPager dots = (ViewPager) activity.findViewById(R.id.pager);
        // One page's width in pixels; every settled scroll position below is a whole multiple of
        // it.
        int width = pager.getWidth();
        assertTrue(width > 0);

        // A slow drag past half the screen snaps to the next screen; the dots and "get started"
        // show below it.
        swipe(pager, width * 0.9f, width * 0.2f);
        settle();
        assertEquals(width, pager.getScrollX());
        assertEquals(1, dots.getCurrentItem());
        assertTrue(activity.findViewById(R.id.page_control).isShown());
        assertTrue(activity.findViewById(R.id.tvGetStartedButton).isShown());

        // The forward arrow of screen 1 goes to screen 2; its back arrow returns.
        pager.getChildAt(1).findViewById(R.id.forwardImageButton).performClick();
        settle();
        assertEquals(2 * width, pager.getScrollX());
        assertEquals(2, dots.getCurrentItem());
        pager.getChildAt(2).findViewById(R.id.previousImageButton).performClick();
        settle();
        assertEquals(width, pager.getScrollX());

        // A short drag snaps back to where it started.
        swipe(pager, width * 0.5f, width * 0.4f);
        settle();
        assertEquals(width, pager.getScrollX());

        // Flings go one screen each; the last screen, the map art, is the end.
        for (int i = 0; i < 6; i++) {
            swipe(pager, width * 0.6f, width * 0.3f);
            settle();
        }
        assertEquals(5 * width, pager.getScrollX());
        assertEquals(5, dots.getCurrentItem());
        // The last page is the one holding an imageView.
        assertTrue(pager.getChildAt(5).findViewById(R.id.imageView) != null);
        assertTrue(activity.findViewById(R.id.tvGetStartedButton).isShown());
    }
}
