/*
 * Shows one liked photo as a pager page. onCreateView reads the page data from the arguments
 * bundle, loads both images through Picasso and fills the text views by swapping tokens in string
 * resources. The details panel starts hidden and slides up from below each time the page becomes
 * visible, through setUserVisibleHint or, for page 0, through onResume. On the first resume
 * recorded in shared preferences, a tutorial overlay plays a hand animation chain (shrink, swipe
 * left, shrink, swipe right) driven by animation-end callbacks. A touch on the overlay dismisses
 * it only after that chain has ended.
 */
package com.mimevo.mamabear.view.mama.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.BitmapTransformRoundCorners;
import com.mimevo.mamabear.util.DateUtil;
import com.mimevo.mamabear.util.Logger;
import com.squareup.picasso.Picasso;

import java.util.Date;

/**
 * A page showing a single liked photo with its owner, date, caption and like count,
 * plus a one-time swipe tutorial overlay.
 */
public class LikedPhotoPageFragment extends Fragment
{
    /**
     * Page index from the arguments, used as a log prefix and to single out page 0 for animation
     * in onResume.
     */
    private int mPosition;
    private RelativeLayout mPhotoDetails;
    RelativeLayout mTutorial;
    ImageView mTutorialHand;
    /**
     * Set only when the last hand animation ends; until then the overlay's touch listener leaves
     * the overlay showing.
     */
    private boolean mIsTutorialFinished = false;

    public LikedPhotoPageFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.liked_photo_slide_page, container, false);

        mPosition = getArguments().getInt("position");
        String photoUrl = getArguments().getString("photoUrl");
        String profileUrl = getArguments().getString("profileUrl");
        String profileName = getArguments().getString("profileName");
        Long createdDateEpoc = getArguments().getLong("createdDate");
        String caption = getArguments().getString("caption");
        String numberOfLikes = Integer.toString(getArguments().getInt("numberOfLikes"));
        String childName = getArguments().getString("childName");

        Logger.d("("+mPosition+") Entered onCreateView");

        mPhotoDetails = (RelativeLayout) rootView.findViewById(R.id.rlPhotoDetails);
        // Starts hidden so performAnimation can reveal it with the slide.
        mPhotoDetails.setVisibility(View.GONE);

        mTutorialHand = (ImageView) rootView.findViewById(R.id.ivHand);
        mTutorial = (RelativeLayout) rootView.findViewById(R.id.rlTutorialOverlay);
        mTutorial.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns false in both cases, so this listener never consumes the touch; touches
                // during the tutorial leave the overlay up.
                if (mIsTutorialFinished)
                    mTutorial.setVisibility(View.GONE);
                return false;
            }
        });

        ImageView ivLikedPhoto = (ImageView) rootView.findViewById(R.id.ivLikedPhoto);
        // Picasso decodes and center-crops to 300 by 300 here and to 60 by 60 below, showing the
        // placeholder drawable until the image arrives.
        Picasso.with(getActivity())
                   .load(photoUrl)
                   .placeholder(R.drawable.removed_photo)
                   .resize(300, 300)
                   .centerCrop()
                   .into(ivLikedPhoto);

        ImageView ivProfilePhoto = (ImageView) rootView.findViewById(R.id.ivProfilePhoto);
        Picasso.with(getActivity())
                   .load(profileUrl)
                   .transform(new BitmapTransformRoundCorners())
                   .placeholder(R.drawable.removed_photo)
                   .resize(60, 60)
                   .centerCrop()
                   .into(ivProfilePhoto);

        TextView tvNameCaption = (TextView) rootView.findViewById(R.id.tvNameCaption);
        // The resource text holds a NAME token that is swapped for the owner's name; the count and
        // child lines below use COUNT and NAME the same way.
        tvNameCaption.setText(getString(R.string.liked_photo_profile_name_caption).replace("NAME", profileName));

        TextView tvDateCreated = (TextView) rootView.findViewById(R.id.tvDateCreated);
        // createdDate arrives as epoch milliseconds; getLong returns 0 when the key is absent,
        // which gives the epoch start.
        Date dateCreated = new Date();
        dateCreated.setTime(createdDateEpoc);
        String dateString = DateUtil.getFormattedDateString(dateCreated, DateUtil.YYYY_MM_DD_HH_MM_SS_AM);
        tvDateCreated.setText(dateString);

        TextView tvCaption = (TextView) rootView.findViewById(R.id.tvCaption);
        tvCaption.setText("\"" + caption + "\"");

        TextView tvLikedCount = (TextView) rootView.findViewById(R.id.tvLikedCount);
        tvLikedCount.setText(getString(R.string.liked_photo_count).replace("COUNT", numberOfLikes));

        TextView tvChildLikedThis = (TextView) rootView.findViewById(R.id.tvChildLikedThis);
        tvChildLikedThis.setText(getString(R.string.liked_photo_child_liked).replace("NAME", childName));

        return rootView;
    }

    /**
     * Slides the panel from one full panel height below its place (fromY 1.0 relative to itself)
     * up to 0 in 500 ms, and fillAfter keeps it at the end position. Visibility is set first
     * because a GONE view draws no animation.
     */
    private void performAnimation() {

        // Slide the photo details up from below into place
        TranslateAnimation translate = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        translate.setDuration(500);
        translate.setFillAfter(true);

        if (mPhotoDetails != null ) {
            if (mPhotoDetails.getVisibility() == View.GONE) {
                mPhotoDetails.setVisibility(View.VISIBLE);
            }
            mPhotoDetails.startAnimation(translate);
        }
    }

    @Override public void onStart() {
        super.onStart();
        Logger.d("("+mPosition+") Entered onStart");
    }

    @Override public void onResume() {
        Logger.d("("+mPosition+") Entered onResume");
        super.onResume();

        // Runs on every resume; the preference flag inside performTutorial limits the overlay to
        // the first time.
        performTutorial();

        // The first page's visible hint can arrive before onCreateView, when mPhotoDetails is null
        // and setUserVisibleHint does nothing, so page 0 is animated here; this also replays on
        // each later resume of page 0.
        if (mPosition == 0) {
            Logger.d("("+mPosition+") Animating");
            performAnimation();
        }
    }

    /**
     * Hiding the panel when the page leaves view makes it slide in again the next time the page is
     * shown. Before onCreateView the null check makes this a no-op.
     */
    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.d("("+mPosition+") Entered setUserVisibleHint");
        if (mPhotoDetails != null) {
            if (isVisibleToUser) {
                Logger.d("("+mPosition+") Animating");
                performAnimation();
            } else {
                Logger.d("("+mPosition+") Hiding");
                mPhotoDetails.setVisibility(View.GONE);
            }
        }
    }

    private void performTutorial() {
        if (mTutorialHand == null || mTutorial == null) {
            Logger.e("Tutorial object is null, unable to perform tutorial");
        }

        // Mode 0 is Context.MODE_PRIVATE. The flag is written before the overlay shows, and apply
        // updates the in-memory preferences at once, so a neighbouring page that resumes next
        // reads true and skips the tutorial.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("MamaBearPreferences", 0);
        boolean hasDisplayedTutorial = sharedPref.getBoolean("hasDisplayedInstagramLikesTutorial", false);
        if (!hasDisplayedTutorial) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("hasDisplayedInstagramLikesTutorial", true);
            editor.apply();

            mTutorial.setVisibility(View.VISIBLE);
            startTuturial();
        }
    }

    private void startTuturial() {
        shrinkHand(true);
    }

    /**
     * Scales the hand from 1.2 to 1.0 about its centre over 500 ms after a 500 ms delay, then
     * starts the swipe the flag picks. Whole chain: 1000 + 1000 + 1000 + 1000 = 4000 ms before the
     * overlay can be dismissed.
     */
    private void shrinkHand(final boolean swipeLeft) {
        ScaleAnimation shrink = new ScaleAnimation(
                1.2f, 1.0f,
                1.2f, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.5f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
        shrink.setDuration(500);
        shrink.setStartOffset(500);
        shrink.setFillAfter(true);
        shrink.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {

            }
            @Override public void onAnimationRepeat(Animation animation) {

            }
            @Override public void onAnimationEnd(Animation animation) {
                // Continue with the swipe
                if (swipeLeft)
                    swipeHandLeft();
                else
                    swipeHandRight();
            }
        });

        if (mTutorialHand != null) {
            mTutorialHand.startAnimation(shrink);
        }
    }

    /**
     * Moves the hand 2.5 of its own widths left over 1000 ms; with fillAfter false it snaps back
     * before the second shrink.
     */
    private void swipeHandLeft() {
        TranslateAnimation swipeLeft = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -2.5f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        swipeLeft.setDuration(1000);
        swipeLeft.setFillAfter(false);
        swipeLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {

            }
            @Override public void onAnimationRepeat(Animation animation) {

            }
            @Override public void onAnimationEnd(Animation animation) {
                shrinkHand(false);
            }
        });
        mTutorialHand.startAnimation(swipeLeft);
    }

    /**
     * Mirror of the left swipe; its end marks the tutorial finished, so the next overlay touch
     * hides the overlay.
     */
    private void swipeHandRight() {
        TranslateAnimation swipeRight = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 2.5f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        swipeRight.setDuration(1000);
        swipeRight.setFillAfter(false);
        swipeRight.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {

            }
            @Override public void onAnimationRepeat(Animation animation) {

            }
            @Override public void onAnimationEnd(Animation animation) {
                mIsTutorialFinished = true;
            }
        });
        mTutorialHand.startAnimation(swipeRight);
    }

}
