/*
 * Runs the launch screen: a six-screen swipeable tour in a HorizontalPager, kept in step with a
 * CirclePageIndicator, with login and register buttons on the first screen. onCreate builds the
 * views in a fixed order (initializeVariables, then setUpPageControl, then setupScreenView) and
 * then reads "MamaBearPreferences". An authenticated user is sent to the mama home page or to
 * CubMainActivity according to "userRole"; otherwise the buttons get this activity as their click
 * listener. Each button click first passes a Google Play Services check. Screen changes update
 * currentPage and the "swipe to tour" hint through the shared static realViewSwitcher.
 */
package com.mimevo.mamabear.view.welcome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.BaseFragmentActivity;
import com.mimevo.mamabear.Networking.MbHttp;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.Util;
import com.mimevo.mamabear.util.scrollview.HorizontalPager;
import com.mimevo.mamabear.view.cub.CubMainActivity;
import com.mimevo.mamabear.view.signup.RegisterAccount;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mopub.common.MoPub;
import com.viewpagerindicator.CirclePageIndicator;

import io.fabric.sdk.android.Fabric;

/**
 * Main launch activity when app opened up Shows login and register buttons
 * 
 */
public class WelcomeView extends BaseFragmentActivity implements OnClickListener {

	/**
	 * Its count is set to 6 in setupScreenView so the indicator shows one dot per tour screen.
	 */
	TestFragmentAdapter mAdapter;
	LayoutInflater inflater;
	/**
	 * The tour screens are inflated in initializeVariables and added to realViewSwitcher in field
	 * order, so firstPage is index 0 and sixthPage is index 5.
	 */
	View firstPage;
	View secondPage;
	View thirdPage;
	View fourthPage;
	View fifthPage;
	View sixthPage;

	TextView childLoginButton;
	TextView guardianLoginButton;
	TextView registerButton;
	TextView getStartedButton;
	TextView mamabearTextView;
	TextView welcomeTextView;
	private ViewPager pager;
	private CirclePageIndicator pageControl;
	/**
	 * Public and static, so it is shared by every instance of this activity; it is assigned in
	 * initializeVariables and driven by index from the tour buttons and the indicator.
	 */
	public static HorizontalPager realViewSwitcher;
	/**
	 * Index of the screen last reported by onScreenSwitched; changeButtonState shows the swipe
	 * hint only while it is 0.
	 */
	private int currentPage = 0;
	LinearLayout swipeToTour;

	/**
	 * Counts taps on the last screen's map image; onPageSelected resets it to 0.
	 */
	private int mClickCount = 0;

	// Override method when new Activity starts
	protected void onCreate(Bundle savedInstanceState) {

		// requestWindowFeature must run before setContentView, or Android throws when content has
		// already been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome_page_temp);

		super.onCreate(savedInstanceState);

		// Starts the Crashlytics and MoPub kits before the user identity is attached to
		// Crashlytics below.
		Fabric.with(this, new Crashlytics(), new MoPub());

		Logger.d("OnCreate");

		EasyTracker.getInstance().setContext(this);

		Intent aIntent = getIntent();

		if (aIntent != null) {

			Logger.d(aIntent.toString());
		}

		// The order matters: initializeVariables finds the views and creates mAdapter,
		// setUpPageControl needs pager and mAdapter, and setupScreenView adds the inflated pages,
		// so reordering these calls leaves fields null.
		initializeVariables();

		setUpPageControl();

		setupScreenView();

		// Check the shared preferences to figure out which URL to use
		MbHttp.setUrlSharedPreferences(this);

		// Hidden while the first screen shows; onPageSelected makes it visible on any other index.
		getStartedButton.setVisibility(View.INVISIBLE);

		Logger.d("Starting MamaBear");

		// Check the authenticated pref to see if it was a successful login

		SharedPreferences aSharedSettings = getSharedPreferences("MamaBearPreferences", MODE_PRIVATE);

		// A missing key reads as false, so a fresh install shows the welcome tour.
		boolean isUserLoggedIn = aSharedSettings.getBoolean("authenticated", false);

		// Click listeners are attached only in this branch, so a logged-in user who is redirected
		// gets buttons that do nothing.
		if (!isUserLoggedIn) {

			Logger.d("User not logged in.");

			// Attach a click listener to the login button
			childLoginButton.setOnClickListener(this);
			guardianLoginButton.setOnClickListener(this);

			// Attach a click listener to the register button
			registerButton.setOnClickListener(this);

			// Attach a click listener to the get started button
			getStartedButton.setOnClickListener(this);

		} else {

			// A missing role defaults to "mama", so only a stored role other than "mama" takes the
			// cub branch.
			if (aSharedSettings.getString("userRole", "mama").equals("mama")) {

				// Take the user directly to their Mamabear home page

				Logger.d("Mama already logged in");

				// Tags crash reports with the stored mama id, phone and email so they can be tied
				// to this user.
				Crashlytics.setUserIdentifier(aSharedSettings.getString("mamaUserId", ""));
				Crashlytics.setUserName(aSharedSettings.getString("mamaPhone", ""));
				Crashlytics.setUserEmail(aSharedSettings.getString("mamaEmail", ""));

				FlurryAgent.setUserId(aSharedSettings.getString("mamaUserId", ""));

				MamaBearUtil aMamaBearUtil = new MamaBearUtil(this);

				aMamaBearUtil.startMamaBearHomePage();

			} else {

				Logger.d("Child already logged in");

				Crashlytics.setUserIdentifier(aSharedSettings.getString("cubUserId", ""));
				Crashlytics.setUserName(aSharedSettings.getString("cubPhone", ""));
				Crashlytics.setUserEmail(aSharedSettings.getString("cubEmail", ""));

				FlurryAgent.setUserId(aSharedSettings.getString("cubUserId", ""));

				// Take the user directly to the Cub Home Page
				Intent aIntent1 = new Intent(this, CubMainActivity.class);
				// This activity is not finished, so it stays beneath CubMainActivity in the task.
				startActivity(aIntent1);

			}

		}

		// Check to see if the user came from a device restart
		boolean isDeviceRestarted = aSharedSettings.getBoolean("isDeviceRestarted", false);

		// The flag is cleared and committed before the task is sent back, so the next normal
		// launch shows the screen instead of hiding again.
		if (isDeviceRestarted) {

			SharedPreferences.Editor aPrefEditor = aSharedSettings.edit();

			aPrefEditor.putBoolean("isDeviceRestarted", false);
			aPrefEditor.commit();

			// Sends the whole task to the background rather than finishing this activity.
			moveTaskToBack(true);

		}

	}

	public void onClick(View theView) {

		// Every click is gated on this check; when it fails, no screen is opened.
		boolean aPlayServicesValidation = checkPlayServices();
		if (aPlayServicesValidation) {

			switch (theView.getId()) {
			// Register and Get Started share one branch and both open RegisterAccount.
			case R.id.tvRegisterButton:
			case R.id.tvGetStartedButton:

				// Send the user to the registration page
				EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Signup (Welcome View)", 1L);
				FlurryAgent.logEvent("Register");
				Intent aIntent1 = new Intent(this, RegisterAccount.class);
				startActivity(aIntent1);
				break;

			// The child and guardian buttons share one branch and both open the same LoginView.
			case R.id.tvChildLoginButton:
			case R.id.tvGuardianLoginButton:

				// Send the user to the login screen
				EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Login (Welcome View)", 1L);
				FlurryAgent.logEvent("Log In");
				Intent aIntent2 = new Intent(this, LoginView.class);
				startActivity(aIntent2);
				break;
			}
		} else {
			try {
				// The exception is thrown only to be caught at once, so it is logged and reported
				// to Crashlytics as a non-fatal error with its stack trace.
				throw new InvalidGooglePlayServices("Google Play Services is in an invalid state.");
			} catch (final InvalidGooglePlayServices e) {

				Logger.e(e.getMessage(), e);
				Crashlytics.logException(e);
			}
		}

	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS; a user-recoverable status shows the Play
	 * Services dialog and returns false, while any other status shows a toast, finishes the
	 * activity and also returns false.
	 */
	private boolean checkPlayServices() {
		boolean isPlayServicesValidated = false;
		int aStatusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (aStatusCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(aStatusCode)) {

				showErrorDialog(aStatusCode);
			} else {
				Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
				finish();
				isPlayServicesValidated = false;
			}
		} else {
			isPlayServicesValidated = true;
		}
		return isPlayServicesValidated;
	}

	void showErrorDialog(int code) {
		// Shows the Play Services dialog matching the status code, using request code 0.
		GooglePlayServicesUtil.getErrorDialog(code, this, 0).show();
	}

	private void setUpPageControl() {

		pager.setAdapter(mAdapter);

		pager.setClickable(true);
		pageControl.setViewPager(pager);
		pageControl.setSnap(true);
		pageControl.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {

				// Picking a dot on the indicator also moves the HorizontalPager, with animation,
				// so both stay on the same index.
				realViewSwitcher.setCurrentScreen(position, true);

				// Any page change reported here restarts the map-tap count.
				mClickCount = 0;
				if (position == 0) {
					getStartedButton.setVisibility(View.INVISIBLE);
				} else {
					getStartedButton.setVisibility(View.VISIBLE);
				}
			}

		});

		// The dot radius is 4 dp converted to pixels; for example, a density of 2.0 gives a radius
		// of 8 px.
		final float density = getResources().getDisplayMetrics().density;
		pageControl.setRadius(4 * density);
		pageControl.setPageColor(getResources().getColor(R.color.mamabear_orange));
		pageControl.setFillColor(Color.WHITE);
		pageControl.setCurrentItem(0);
	}

	private void setupScreenView() {

		// Html.fromHtml turns any markup in the string resource into styled text.
		mamabearTextView.setText(Html.fromHtml(getString(R.string.mamabear_upper)));
		// typeFaceGothamLight is not declared here, so it comes from BaseFragmentActivity.
		welcomeTextView.setTypeface(typeFaceGothamLight);

		// This add order fixes the indices 0 to 5 that the forward and back buttons pass to
		// setCurrentScreen.
		realViewSwitcher.addView(firstPage);
		realViewSwitcher.addView(secondPage);
		realViewSwitcher.addView(thirdPage);
		realViewSwitcher.addView(fourthPage);
		realViewSwitcher.addView(fifthPage);
		realViewSwitcher.addView(sixthPage);

		// Must match the six views added above, or the indicator dots and the screens fall out of
		// step.
		mAdapter.setCount(6);
	}

	// Redirects an already logged-in user to their home page
	private boolean CheckLoginRedirect() {

		Logger.d("CheckLoginRedirect Called");
		// Called from onRestart and repeats the redirect in onCreate without setting analytics
		// identity; it returns true when a redirect was started.
		boolean aUserLoggedIn = false;

		SharedPreferences aSharedSettings = getSharedPreferences("MamaBearPreferences", MODE_PRIVATE);

		boolean isUserLoggedIn = aSharedSettings.getBoolean("authenticated", false);

		if (isUserLoggedIn) {
			aUserLoggedIn = true;

			if (aSharedSettings.getString("userRole", "mama").equals("mama")) {

				MamaBearUtil aMamaBearUtil = new MamaBearUtil(this);

				aMamaBearUtil.startMamaBearHomePage();

			} else {

				// Take the user directly to the Cub Home Page

				Intent aIntent1 = new Intent(this, CubMainActivity.class);
				startActivity(aIntent1);

			}

		}

		return aUserLoggedIn;

	}

	private void initializeVariables() {

		// setupBottomButton is inherited and receives the localized "get started" label.
		setupBottomButton(getString(R.string.get_started));

		inflater = getLayoutInflater();

		swipeToTour = (LinearLayout) findViewById(R.id.llSwipeToTour);
		mAdapter = new TestFragmentAdapter(getSupportFragmentManager());
		pager = (ViewPager) findViewById(R.id.pager);
		pageControl = (CirclePageIndicator) findViewById(R.id.page_control);
		realViewSwitcher = (HorizontalPager) findViewById(R.id.horizontal_pager);
		// onScreenSwitchListener is a field initializer, so it is already set when onCreate runs.
		realViewSwitcher.setOnScreenSwitchListener(onScreenSwitchListener);
		welcomeTextView = (TextView) findViewById(R.id.welcomeTextView);
		mamabearTextView = (TextView) findViewById(R.id.mamabearTextView);
		getStartedButton = (TextView) findViewById(R.id.tvGetStartedButton);

		// thirdPage inflates the layout named for the sixth page and sixthPage the one named for
		// the third, and the lookups below go by the field, not the layout name.
		firstPage = inflater.inflate(R.layout.welcome_page_first_page, null);
		secondPage = inflater.inflate(R.layout.welcome_page_second_page, null);
		thirdPage = inflater.inflate(R.layout.welcome_page_sixth_page, null);
		fourthPage = inflater.inflate(R.layout.welcome_page_fourth_page, null);
		fifthPage = inflater.inflate(R.layout.welcome_page_fifth_page, null);
		sixthPage = inflater.inflate(R.layout.welcome_page_third_page, null);

		// These buttons live inside the first tour screen, so they are looked up in firstPage
		// rather than the activity layout.
		childLoginButton = (TextView) firstPage.findViewById(R.id.tvChildLoginButton);
		guardianLoginButton = (TextView) firstPage.findViewById(R.id.tvGuardianLoginButton);
		registerButton = (TextView) firstPage.findViewById(R.id.tvRegisterButton);

		// Setup the second page of the tour

		TextView firstTopTextView = (TextView) secondPage.findViewById(R.id.firstTopTextView);
		TextView firstMiddleTextView = (TextView) secondPage.findViewById(R.id.firstMiddleTextView);
		firstTopTextView.setTypeface(typeFaceGothamBold);
		firstMiddleTextView.setTypeface(typeFaceGothamMedium);
		ImageButton firstNextsButton = (ImageButton) secondPage.findViewById(R.id.forwardImageButton);
		firstNextsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				realViewSwitcher.setCurrentScreen(2, true);
			}
		});
		ImageButton firstPreviousButton = (ImageButton) secondPage.findViewById(R.id.previousImageButton);
		firstPreviousButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				realViewSwitcher.setCurrentScreen(0, true);
			}
		});

		// Setup the third page of the tour
		TextView secondTopTextView = (TextView) thirdPage.findViewById(R.id.firstTopTextView);
		TextView secondMiddleTextView = (TextView) thirdPage.findViewById(R.id.firstMiddleTextView);
		secondTopTextView.setTypeface(typeFaceGothamBold);
		secondMiddleTextView.setTypeface(typeFaceGothamMedium);
		ImageButton secondNextsButton = (ImageButton) thirdPage.findViewById(R.id.forwardImageButton);
		ImageButton secondPreviousButton = (ImageButton) thirdPage.findViewById(R.id.previousImageButton);
		secondNextsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				realViewSwitcher.setCurrentScreen(3, true);
			}
		});
		secondPreviousButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				realViewSwitcher.setCurrentScreen(1, true);
			}
		});

		// Setup the fourth page of the tour
		TextView thirdTopTextView = (TextView) fourthPage.findViewById(R.id.firstTopTextView);
		TextView thirdMiddleTextView = (TextView) fourthPage.findViewById(R.id.firstMiddleTextView);
		thirdTopTextView.setTypeface(typeFaceGothamBold);
		thirdMiddleTextView.setTypeface(typeFaceGothamMedium);
		ImageButton thirdNextsButton = (ImageButton) fourthPage.findViewById(R.id.forwardImageButton);
		ImageButton thirdPreviousButton = (ImageButton) fourthPage.findViewById(R.id.previousImageButton);
		thirdNextsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				realViewSwitcher.setCurrentScreen(4, true);
			}
		});
		thirdPreviousButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				realViewSwitcher.setCurrentScreen(2, true);
			}
		});

		// Setup the fifth page of the tour
		TextView fourthTopTextView = (TextView) fifthPage.findViewById(R.id.firstTopTextView);
		TextView fourthMiddleTextView = (TextView) fifthPage.findViewById(R.id.firstMiddleTextView);
		fourthTopTextView.setTypeface(typeFaceGothamBold);
		fourthMiddleTextView.setTypeface(typeFaceGothamMedium);
		ImageButton fourthNextsButton = (ImageButton) fifthPage.findViewById(R.id.forwardImageButton);
		ImageButton fourthPreviousButton = (ImageButton) fifthPage.findViewById(R.id.previousImageButton);
		fourthNextsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				realViewSwitcher.setCurrentScreen(5, true);
			}
		});
		fourthPreviousButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				realViewSwitcher.setCurrentScreen(3, true);
			}
		});

		// Setup the sixth page of the tour
		TextView fifthTopTextView = (TextView) sixthPage.findViewById(R.id.firstTopTextView);
		TextView fifthMiddleTextView = (TextView) sixthPage.findViewById(R.id.firstMiddleTextView);
		fifthTopTextView.setTypeface(typeFaceGothamBold);
		fifthMiddleTextView.setTypeface(typeFaceGothamMedium);
		// The last screen has no forward button, only back to index 4.
		ImageButton fifthPreviousButton = (ImageButton) sixthPage.findViewById(R.id.previousImageButton);
		ImageView mapImage = (ImageView) sixthPage.findViewById(R.id.imageView);
		// Tapping the map image ten times opens the environment selection dialog
		mapImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mClickCount++;

				// The test is equality, so the dialog opens once at the tenth tap; taps 11 and
				// later show nothing until a page change resets the count.
				if (mClickCount == 10) {
					AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(WelcomeView.this);
					aDialogBuilder.setMessage(getString(R.string.env_dialog_message))
							.setCancelable(true)
							.setPositiveButton(getString(R.string.env_dialog_positive_btn),
									new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface theDialog, int theId) {

											// The positive button passes true and the negative
											// button passes false to MbHttp, which stores the
											// environment choice.
											MbHttp.updateUrlSharedPreferences(WelcomeView.this, true);
										}
									})
							.setNegativeButton(getString(R.string.env_dialog_negative_btn),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface theDialog, int theId) {

											MbHttp.updateUrlSharedPreferences(WelcomeView.this, false);
										}
									});

					AlertDialog aAlertDialog = aDialogBuilder.create();

					aAlertDialog.show();
				}
			}
		});
		fifthPreviousButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				realViewSwitcher.setCurrentScreen(4, true);
			}
		});

	}

	/**
	 * A checked exception used only to carry the message that onClick logs and reports.
	 */
	public class InvalidGooglePlayServices extends Exception {

		public InvalidGooglePlayServices(String aErrorMessage) {
			super(aErrorMessage);
		}

	}

	/**
	 * HorizontalPager calls this after a screen change; it moves the indicator dot, records the
	 * index in currentPage and refreshes the swipe hint.
	 */
	private final HorizontalPager.OnScreenSwitchListener onScreenSwitchListener = new HorizontalPager.OnScreenSwitchListener() {

		@Override
		public void onScreenSwitched(final int screen) {
			// Swiped views

			FlurryAgent.logEvent("Swiped Demo Screens");
			pageControl.setCurrentItem(screen);
			currentPage = screen;
			changeButtonState();
		}
	};

	@Override
	public void onBackPressed() {
		// Back sends the task to the background instead of finishing, so this launch screen is not
		// destroyed.
		moveTaskToBack(true);

	}

	@Override
	protected void onStart() {

		super.onStart();

		// Paired with activityStop in onStop so analytics sees the activity's visible period.
		EasyTracker.getInstance().activityStart(this);

	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// On return to this screen, for example after logging in, the user is redirected if now
		// authenticated; the returned flag is not used.
		CheckLoginRedirect();
	}

	@Override
	protected void onStop() {

		super.onStop();

		EasyTracker.getInstance().activityStop(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Register publishInstall.
		Settings.publishInstallAsync(this, Util.getFacebookAppId());

		// Refreshes the hint on resume, since currentPage may have changed while paused.
		changeButtonState();
	}

	private void changeButtonState() {
		// The swipe hint shows only on the first screen (index 0); INVISIBLE keeps its layout
		// space on the others.
		if (currentPage == 0) {
			swipeToTour.setVisibility(View.VISIBLE);
		} else {
			swipeToTour.setVisibility(View.INVISIBLE);
		}
	}
}
