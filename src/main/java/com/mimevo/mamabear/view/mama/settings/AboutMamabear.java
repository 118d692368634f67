/*
 * Shows an about screen with the app's title and installed version, plus four tappable text links.
 * Taps on privacy policy, terms and FAQ log analytics events and open a VIEW intent on a URL read
 * from string resources. A feedback tap builds an email send intent on a new thread, with a
 * subject that marks the sender as a subscriber when a paid-through value is stored. The didSpawn
 * flag links onClick to onRestart, so returning from the feedback chooser starts a fresh copy of
 * this screen. Lifecycle hooks bracket each visit with EasyTracker start and stop calls, and
 * onResume keeps the soft keyboard hidden.
 */
package com.mimevo.mamabear.view.mama.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.Util;
import com.google.analytics.tracking.android.EasyTracker;

public class AboutMamabear extends BaseActivity implements View.OnClickListener {

	/**
	 * Shared by onClick, the feedback worker thread and onRestart; each path overwrites it just
	 * before starting an activity.
	 */
	Intent intent;

	TextView itsMamabearTitle, itsMamabearVersion;

	TextView itsPrivacyPolicy;

	TextView itsTOS;

	TextView itsFeedback;

	TextView itsFaqs;

	/**
	 * Set only when feedback is tapped and cleared in onRestart, so at most one relaunch follows
	 * each feedback tap.
	 */
	boolean didSpawn = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.settings_about_mamabear_temp );

		EasyTracker.getInstance().setContext(this);

		// Initializing All Textviews
		initializeVariables();
		// Styling and listener registration use the fields assigned in initializeVariables, so
		// they must stay after it or they would dereference null views.
		setStylingForTextView();
		itsPrivacyPolicy.setOnClickListener(this);
		itsTOS.setOnClickListener(this);
		itsFeedback.setOnClickListener(this);
		itsFaqs.setOnClickListener(this);
	}

	private void setStylingForTextView() {
		itsMamabearTitle.setTypeface(typeFaceHelveticaNeueBold);

		itsPrivacyPolicy.setTypeface(typeFaceGothamBook);
		itsPrivacyPolicy.setTextColor(Color.parseColor("#707070"));

		itsTOS.setTypeface(typeFaceGothamBook);
		itsTOS.setTextColor(Color.parseColor("#707070"));

		itsFeedback.setTypeface(typeFaceGothamBook);
		itsFeedback.setTextColor(Color.parseColor("#707070"));

		itsFaqs.setTypeface(typeFaceGothamBook);
		itsFaqs.setTextColor(Color.parseColor("#707070"));

		itsMamabearVersion.setTypeface(typeFaceGothamBook);
		itsMamabearVersion.setTextColor(Color.parseColor("#6c6c6c"));
	}
	private void initializeVariables()
	{
		setupTitle(getString(R.string.about_us));
		// This hard-coded label is kept only when the package lookup throws; otherwise it is
		// replaced by "Version " plus the installed versionName.
		String version = "Version 1.3.6";
		try {
			PackageInfo pInfo;
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = "Version " + pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		itsMamabearTitle = (TextView) findViewById(R.id.mamabearTextView);
		itsMamabearVersion = (TextView) findViewById(R.id.versionTextView);
		itsMamabearVersion.setText(version);
		itsPrivacyPolicy = (TextView) findViewById(R.id.privacyPolicyTextView);
		itsTOS = (TextView) findViewById(R.id.termsOfServiceTextView);

		itsFeedback = (TextView) findViewById(R.id.feedbackTextView);
		itsFaqs = (TextView) findViewById(R.id.faqsTextView);

	}

	// Setting On Click On TextViews
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.privacyPolicyTextView:
				EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Privacy policy Button (About Mamabear View)", 1L);
				FlurryAgent.logEvent("View Privacy Policy");
				intent = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.url_privacy)));
				startActivity(intent);
				break;


			case R.id.termsOfServiceTextView:
				EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "TOS Button (About Mamabear View)", 1L);
				FlurryAgent.logEvent("View Terms of Service");
				intent = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.url_tos)));
				startActivity(intent);
				break;

			case R.id.faqsTextView:
				EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "FAQs Button (About Mamabear View)", 1L);
				FlurryAgent.logEvent("View FAQ");
				intent = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.url_faq)));
				startActivity(intent);
				break;

			case R.id.feedbackTextView:
				EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Feedback Button (About Mamabear View)", 1L);
				FlurryAgent.logEvent("View Feedback");
				didSpawn = true;
				// Read on the UI thread and captured as a final local for the worker; a missing
				// key yields 0, which selects the plain subject.
				final long paidThroughEpoch = getApplicationContext().getSharedPreferences("MamaBearPreferences",
						Context.MODE_PRIVATE).getLong("paidThroughDate", 0);
				new Thread(new Runnable() {
					@Override
					public void run() {
						String emailAddress = "feedback@app-support.example";
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("plain/text");
						intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress });
						// Any non-zero stored paid-through value, whatever it is, selects the
						// subscriber subject.
						String subjectText = paidThroughEpoch != 0 ? "Feedback: MamaBear (Subscriber)" : "Feedback: MamaBear";
						intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText);
						// Shows a chooser with an empty title so the user picks which app sends
						// the message.
						startActivity(Intent.createChooser(intent, ""));
					}
				}).start();
				break;

			default:
				break;
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// True only after a feedback tap: the flag is cleared first, then a new instance of this
		// activity is started on top when the user comes back.
		if (this.didSpawn) {
			didSpawn = false;
			intent = new Intent(this, AboutMamabear.class);
			startActivity(intent);
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	@Override
	public void onBackPressed() {
		// Finishes directly instead of calling super.onBackPressed, reporting the stop to
		// EasyTracker before finish runs.
		EasyTracker.getInstance().activityStop(this);
		finish();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Each resume reports the app install to Facebook with the app id from Util. It then keeps
		// the soft keyboard hidden both through the window input mode and by an explicit hide
		// call.
		Settings.publishInstallAsync(this, Util.getFacebookAppId());
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
}
