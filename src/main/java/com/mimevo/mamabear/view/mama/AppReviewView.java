/*
 * Shows a five-star rating dialog and hands the user's choice back to the calling activity as an
 * activity result. Tapping a star records the rating in mCurrentRating and repaints the stars; the
 * rate button then returns that rating, and the not-now button returns DID_NOT_RATE. Both paths
 * finish the activity with RESULT_OK and an int extra named "Rating". The rate button stays
 * unclickable until a star has been tapped, so a rating of 0 can only come from declining.
 * Analytics activity tracking starts in onStart and stops in onStop.
 */
package com.mimevo.mamabear.view.mama;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.Logger;
import com.google.analytics.tracking.android.EasyTracker;

public class AppReviewView extends BaseActivity {
	// Member Variables
	public static int DID_NOT_RATE = 0;
	public static int RATING_CANCELED = 999;
	private ImageButton mStar1;
	private ImageButton mStar2;
	private ImageButton mStar3;
	private ImageButton mStar4;
	private ImageButton mStar5;
	private Button bRate;
	private Button bDoNotRate;
	/**
	 * Last star tapped, from 1 to 5; stays 0 until the first tap.
	 */
	private int mCurrentRating = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // remove title section of the window
        setContentView(R.layout.app_review_dialog);
	    
		initializeVariables();
    }

	private void initializeVariables() {
		mStar1 = (ImageButton) findViewById(R.id.ibStar1);
		mStar2 = (ImageButton) findViewById(R.id.ibStar2);
		mStar3 = (ImageButton) findViewById(R.id.ibStar3);
		mStar4 = (ImageButton) findViewById(R.id.ibStar4);
		mStar5 = (ImageButton) findViewById(R.id.ibStar5);
		bRate = (Button) findViewById(R.id.bRate);
		bDoNotRate = (Button) findViewById(R.id.bNotNow);
		
		
		mStar1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateRatingStarts(1); // update states
			}
		});

		mStar2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateRatingStarts(2); // update states
			}
		});

		mStar3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateRatingStarts(3); // update states
			}
		});

		mStar4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateRatingStarts(4); // update states
			}
		});

		mStar5.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateRatingStarts(5); // update states
			}
		});

		bRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				returnRating(mCurrentRating);
			}
		});
		// After the listener, which makes the button clickable again
		bRate.setClickable(false); //Until user has a non-zero rating, don't let them click the button 

		bDoNotRate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				returnRating(DID_NOT_RATE);
				
			}
		});
	}

	/**
	 * Checks the rating before returning it: values 1 to 5 and DID_NOT_RATE pass through, and
	 * anything else is logged and replaced, so RATING_CANCELED (999) would arrive as 0. Either way
	 * the result code is RESULT_OK, so callers can tell a decline apart only by the extra.
	 */
	private void returnRating(int rating) {
		// add rating to intent extras...
		int userRating;
		if ((rating >= 1 && rating <= 5) || rating == DID_NOT_RATE) {
			userRating = rating;
		} else {
			Logger.e("Invalid user rating, defaulting to DID_NOT_RATE");
			userRating = DID_NOT_RATE;
		}
		
		Intent intent = new Intent();
		intent.putExtra("Rating", userRating);
		setResult(RESULT_OK, intent);

		// close activity
		finish();
	}

	/**
	 * Stores the rating, enables the rate button and lights every star whose index is at or below
	 * the rating. For 3, stars one to three turn pink and four and five turn grey, so tapping a
	 * lower star after a higher one dims the stars above it.
	 */
	private void updateRatingStarts(int rating) {
		Logger.d("Updating rating to " + rating);
		
		mCurrentRating = rating;
		
		bRate.setClickable(true);

    		if (rating >= 1) {
    			mStar1.setImageResource(R.drawable.rate_star_pink);
    		} else {
    			mStar1.setImageResource(R.drawable.rate_star_grey);
    		}
    
    		if (rating >= 2) {
    			mStar2.setImageResource(R.drawable.rate_star_pink);
    		} else {
    			mStar2.setImageResource(R.drawable.rate_star_grey);
    		}
    
    		if (rating >= 3) {
    			mStar3.setImageResource(R.drawable.rate_star_pink);
    		} else {
    			mStar3.setImageResource(R.drawable.rate_star_grey);
    		}
    
    		if (rating >= 4) {
    			mStar4.setImageResource(R.drawable.rate_star_pink);
    		} else {
    			mStar4.setImageResource(R.drawable.rate_star_grey);
    		}
    
    		if (rating >= 5) {
    			mStar5.setImageResource(R.drawable.rate_star_pink);
    		} else {
    			mStar5.setImageResource(R.drawable.rate_star_grey);
    		}
    }
    
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        
        // Paired with activityStop in onStop so the tracker sees each visible session of this
        // screen.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        EasyTracker.getInstance().activityStop(this);
    }
}
