/*
 * Pages through the liked photos passed in the intent, one LikedPhotoPageFragment per photo.
 * onCreate reads the list and the child name and sets the adapter. It then runs a subscription
 * check on a separate thread and waits for it, so mIsSubscribed is settled when onCreate returns.
 * For non-subscribers, building the page at index 2 installs a pager touch listener that swallows
 * touches and opens NotSubscribedDialog instead of paging.
 */
package com.mimevo.mamabear.view.mama.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.mimevo.mamabear.Networking.Types.LikedPhoto;
import com.mimevo.mamabear.Networking.Types.SubscriptionStatus;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;

import java.util.ArrayList;

public class ScreenSlidePagerActivity extends FragmentActivity {
    private int mNumberOfPages;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private Context mContext;
    private String mChildName;
    private ArrayList<LikedPhoto> mLikedPhotos;
    private MamaBearUtil mMamaBearUtil;
    private boolean mIsSubscribed = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_screen_slide);

        mContext = this;
        mMamaBearUtil = new MamaBearUtil(this);

        // Grab the intent from the calling activity
        Intent intent = getIntent();
        mLikedPhotos = (ArrayList<LikedPhoto>) intent.getSerializableExtra("likedPhotos");
        mChildName = intent.getStringExtra("childName");

        // The page count is fixed here from the list size; an empty list gives a pager with no
        // pages.
        mNumberOfPages = mLikedPhotos.size();

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        // Get the subscription status
        try {
            // join blocks onCreate until the check finishes, and it also makes the thread's write
            // to mIsSubscribed visible to the main thread afterwards.
            getSubscriptionStatus.start();
            getSubscriptionStatus.join();
        } catch (InterruptedException e) {
            Logger.e(e.getMessage(), e);
        }
    }

    /**
     * A Thread can be started only once, so this field serves a single onCreate of this instance.
     */
    Thread getSubscriptionStatus = new Thread(new Runnable() {
        @Override public void run() {
            SubscriptionStatus subscription = mMamaBearUtil.isSubscribed();
            if (subscription.isSubscribed) {
                mIsSubscribed = true;
            } else {
                mIsSubscribed = false;
            }
        }
    });

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A pager adapter that represents one LikedPhotoPageFragment per liked photo, in
     * sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        boolean mIsScrollingDisabled = false; // Set after the first touch once paging is blocked for non-subscribers
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public Fragment getItem(int position) {
            // ViewPager's default offscreen limit of 1 builds item 2 once page 1 becomes current.
            // From then on this listener consumes every pager touch, so non-subscribers cannot
            // page past page 1. The first touch arms the flag, and each gesture from then on opens
            // the dialog once, when it ends. The listener stays for the activity's life.
            if (!mIsSubscribed && position == 2) {
                // With fewer than three photos, position 2 is never built and no listener is set.
                mPager.setOnTouchListener(new View.OnTouchListener() {
                    @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Trace of the first gesture after arming: ACTION_DOWN finds the flag
                        // false and sets it, ACTION_MOVE does nothing, and ACTION_UP finds it true
                        // and opens the dialog. So that very first gesture already shows it.
                        if (mIsScrollingDisabled && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            displaySubscriptionDialog();
                        }
                        mIsScrollingDisabled = true;
                        return true;
                    }
                });
            }

            // Keys must match the ones LikedPhotoPageFragment reads in onCreateView; createdDate
            // goes as epoch milliseconds and becomes a Date again there.
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            bundle.putString("photoUrl", mLikedPhotos.get(position).fullResolutionUrl);
            bundle.putString("profileUrl", mLikedPhotos.get(position).ownersProfilePhotoUrl);
            bundle.putString("profileName", mLikedPhotos.get(position).ownersUsername);
            bundle.putLong("createdDate", mLikedPhotos.get(position).createdDate.getTime());
            bundle.putString("caption", mLikedPhotos.get(position).caption);
            bundle.putInt("numberOfLikes", mLikedPhotos.get(position).numberOfLikes);
            bundle.putString("childName", mChildName);
            Fragment mSlidePage = new LikedPhotoPageFragment();
            mSlidePage.setArguments(bundle);
            return mSlidePage;
        }

        /**
         * Fixed at the list size taken in onCreate.
         */
        @Override public int getCount() {
            return mNumberOfPages;
        }

        /**
         * Passes only the message and both button labels; with no header extra,
         * NotSubscribedDialog hides its header. The CHILD token in the resource is swapped for the
         * child's name.
         */
        private void displaySubscriptionDialog() {
            final String dialogMessage = getString(R.string.liked_photo_subscribe_body).replace("CHILD", mChildName);
            final Intent notSubscribedDialog = new Intent(mContext, NotSubscribedDialog.class);
            notSubscribedDialog.putExtra(NotSubscribedDialog.INTENT_EXTRA_MESSAGE, dialogMessage);
            notSubscribedDialog.putExtra(NotSubscribedDialog.INTENT_EXTRA_SUBSCRIBE_LABEL,
                    getString(R.string.subscription_dialog_upgrade));
            notSubscribedDialog.putExtra(NotSubscribedDialog.INTENT_EXTRA_NOT_NOW_LABEL,
                    getString(R.string.subscription_dialog_not_now));
            startActivity(notSubscribedDialog);
        }
    }
}
