/*
 * Base activity that, on creation, loads the font typefaces from the app's assets and works out
 * the on-screen pixel size of the placeholder profile image. It opens an analytics session each
 * time the activity becomes visible and closes it when it stops. It tells the application object
 * about pause and resume through the application's transition timer. Its helpers look up the title
 * and bottom-button views in the subclass layout by id, so subclasses call them after setting
 * their content view.
 */
package com.mimevo.mamabear;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.util.AppUtil;
import com.mimevo.mamabear.util.Logger;

public class BaseFragmentActivity extends FragmentActivity {
	
	/**
	 * Typeface fields hold null until onCreate runs, so the setup helpers below work only after
	 * super.onCreate has completed.
	 */
	protected Typeface typeFaceGothamBlack;
	protected Typeface typeFaceGothamBlackIta;
	protected Typeface typeFaceGothamBold;
	protected Typeface typeFaceGothamBoldIta;
	protected Typeface typeFaceGothamBook;
	protected Typeface typeFaceGothamBookIta;
	protected Typeface typeFaceGothamLight;
	protected Typeface typeFaceGothamLightIta;
	protected Typeface typeFaceGothamMedium;
	protected Typeface typeFaceGothamMediumIta;
	protected Typeface typeFaceGothamThin;
	protected Typeface typeFaceGothamThinIta;
	protected Typeface typeFaceGothamUltra;
	protected Typeface typeFaceGothamUltraIta;
	protected Typeface typeFaceGothamXLight;
	protected Typeface typeFaceGothamXLightIta;
	protected Typeface typeFaceHelveticaRegular; 
	protected Typeface typeFaceHelveticaNeueBold; 
	
	/**
	 * Profile image width and height in screen pixels, derived in onCreate from the placeholder
	 * bitmap and the display density.
	 */
	protected Integer profileWidth;
	protected Integer profileHeight;
	
	protected TextView titleTextView;
	protected ImageButton bottomImageButton;
	protected TextView bottomButtonTextView;

	@Override
	protected void onCreate(Bundle theSavedInstanceState) {
		super.onCreate(theSavedInstanceState);
		
		// set fonts from assets
		typeFaceGothamBlack = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Black.otf");
		typeFaceGothamBlackIta = Typeface.createFromAsset(getAssets(), "fonts/Gotham-BlackIta.otf");
		typeFaceGothamBold = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Bold.otf");
		typeFaceGothamBoldIta = Typeface.createFromAsset(getAssets(), "fonts/Gotham-BoldIta.otf");
		typeFaceGothamBook = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Book.otf");
		typeFaceGothamBookIta = Typeface.createFromAsset(getAssets(), "fonts/Gotham-BookIta.otf");
		typeFaceGothamLight = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Light.otf");
		typeFaceGothamLightIta = Typeface.createFromAsset(getAssets(), "fonts/Gotham-LightIta.otf");
		typeFaceGothamMedium = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Medium.otf");
		typeFaceGothamMediumIta = Typeface.createFromAsset(getAssets(), "fonts/Gotham-MediumIta.otf");
		typeFaceGothamThin = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Thin.otf");
		typeFaceGothamThinIta = Typeface.createFromAsset(getAssets(), "fonts/Gotham-ThinIta.otf");
		typeFaceGothamUltra = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Ultra.otf");
		typeFaceGothamUltraIta = Typeface.createFromAsset(getAssets(), "fonts/Gotham-UltraIta.otf");
		typeFaceGothamXLight = Typeface.createFromAsset(getAssets(), "fonts/Gotham-XLight.otf");
		typeFaceGothamXLightIta = Typeface.createFromAsset(getAssets(), "fonts/Gotham-XLightIta.otf");
		typeFaceHelveticaRegular = Typeface.createFromAsset(getAssets(), "fonts/Helvetica-Regular.ttf");
		typeFaceHelveticaNeueBold = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeue-Bold.otf");
		
		// get density to determine width and height of no image
		float aDensity = getResources().getDisplayMetrics().density;
		
		// get bitmap of no image
		BitmapFactory.Options aBitmapFactoryOptions = new BitmapFactory.Options();
		// Decoding with the target density set to the 160 dpi baseline yields the image's
		// baseline-size dimensions; multiplying by the display density below then converts them to
		// screen pixels.
		aBitmapFactoryOptions.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
		// The bitmap is used only for its width and height.
		Bitmap aBitmapImage = BitmapFactory.decodeResource(getResources(), R.drawable.profile_no_img, aBitmapFactoryOptions);
		
		// set width and height of no image
		profileWidth = (int) (aBitmapImage.getWidth() * aDensity); 
		// The int cast truncates: a 48-pixel baseline width at density 1.5 gives 72, while 45 at
		// density 1.33 gives 59.85, stored as 59.
		profileHeight = (int) (aBitmapImage.getHeight() * aDensity);		
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        // Exception capture is switched off before each session starts, so the analytics library
        // does not record crashes.
        FlurryAgent.setCaptureUncaughtExceptions(false);
        // Each onStart opens a session that the matching onStop ends, and a page view is logged
        // for every start.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key)); 
        FlurryAgent.onPageView();      
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

	@Override
	protected void onResume() {
        super.onResume();
		MyApplication myApp = (MyApplication) this.getApplication();
        // The foreground check runs before the transition timer is stopped, and that timer is the
        // one onPause starts on the same application object.
        if (myApp.wasInBackground()) {
            Logger.d("Entered foreground");
            AppUtil.trackAppForegroundStatus(this);
        }
        
        myApp.stopActivityTransitionTimer();
    }

	@Override
    protected void onPause() {
        // Starting the timer on every pause lets the next resumed activity, through
        // wasInBackground, tell whether the app had left the foreground.
        super.onPause();
        ((MyApplication) this.getApplication()).startActivityTransitionTimer();
    }
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
	
	/**
	 * Sets title on top of view
	 * 
	 * @param theTitle title to set to
	 */
	protected void setupTitle(String theTitle) {
		// Requires a layout with R.id.titleTextView already set as the content view; the view is
		// cast and used without a null check.
		titleTextView = (TextView)findViewById(R.id.titleTextView);
		titleTextView.setText(theTitle);			
		titleTextView.setTypeface(typeFaceGothamBold); 
	}
	
	/**
	 * Sets up bottom button with text
	 * 
	 * @param theButtonText button text to set to
	 */
	protected void setupBottomButton(String theButtonText) {
		bottomImageButton = (ImageButton)findViewById(R.id.bottomImageButton);
		// Layouts without a bottom button are skipped silently; when the button exists, the
		// matching text view is expected to exist too.
		if (bottomImageButton != null) {
			bottomButtonTextView = (TextView)findViewById(R.id.bottomButtonTextView);
			bottomButtonTextView.setText(theButtonText);
			
			bottomButtonTextView.setTypeface(typeFaceGothamMedium);
		}
	}
	
	/**
	 * Sets up save button on bottom of screen
	 */
	protected void setupSaveBottomButton() {
		// The save, next and delete helpers differ only in the string resource they pass as the
		// button label.
		setupBottomButton(getString(R.string.save));
	}
	
	/**
	 * Sets up next button on bottom of screen
	 */
	protected void setupNextBottomButton() { 
		setupBottomButton(getString(R.string.next));
	}
	
	/** 
	 * Sets up delete button on bottom of screen
	 */
	protected void setupDeleteBottomButton() {
		setupBottomButton(getString(R.string.delete));
	}	
}
