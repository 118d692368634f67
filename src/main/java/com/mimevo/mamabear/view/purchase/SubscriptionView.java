/*
 * Shows the subscription screen, where the user picks a free, short-duration or long-duration plan
 * and buys a paid plan through Google Play billing. onCreate binds the views and starts the
 * billing helper. When setup succeeds, the helper queries the two subscription SKUs, and the
 * inventory callback fills in prices, works out the subscribed and renewal state, and then selects
 * the long-duration option as the default. The bottom button either closes the screen or launches
 * a purchase flow tagged with a random payload. The purchase callback checks that payload, then
 * consumes the purchase, and the consume callback updates shared preferences and closes the
 * activity.
 */
package com.mimevo.mamabear.view.purchase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.Settings;
import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.GoogleBilling.IabHelper;
import com.mimevo.mamabear.util.GoogleBilling.IabResult;
import com.mimevo.mamabear.util.GoogleBilling.Inventory;
import com.mimevo.mamabear.util.GoogleBilling.Purchase;
import com.mimevo.mamabear.util.GoogleBilling.SkuDetails;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.Util;
import com.google.analytics.tracking.android.EasyTracker;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

public class SubscriptionView extends BaseActivity implements View.OnClickListener
{
	/**
	 * Selection flags: each select method clears all three through ResetOptions before setting its
	 * own, so at most one is true at a time.
	 */
	boolean isFreeSelected;
	boolean isShortDurationSelected;
	boolean isLongDurationSelected;

	RelativeLayout freeButton;
	RelativeLayout longDurationButton;
	RelativeLayout shortDurationButton;

	ImageButton subscribe;

	TextView freeTextView;
	TextView shortTitleTextView;
	TextView shortSubTitleTextView;
	TextView longDurationTitleTextView;
	TextView longDurationSubTitleTextView;

	TextView annualSavings;

	TextView createdAccountMessage;
	TextView paidThroughMessage;

	TextView subDescription1;
	TextView subDescription2;
	TextView subDescription3;
	TextView subDescription4;
	TextView subDescription5;

	/**
	 * Created in initGooglePay and disposed and set to null in onDestroy; every billing call after
	 * setup goes through this instance.
	 */
	IabHelper mHelper;

	/**
	 * Only ever set to true, by the inventory callback, when the current time is not past the
	 * paid-through date; it stays false until that callback runs.
	 */
	private boolean mIsSubscribed;
	/**
	 * Starts false in initializeVariables and is overwritten by the inventory callback; together
	 * with mIsSubscribed it picks the bottom button text and the click behavior.
	 */
	private boolean mIsRenewalPeriod;

	/**
	 * Random token sent with the purchase flow and compared against the returned purchase; it is
	 * kept in the saved instance state so the check still works if the activity is recreated while
	 * the purchase screen is up.
	 */
	private String mDeveloperPayload;

	MamaBearUtil mMamaBearUtil;

	/**
	 * Color.parseColor accepts both the eight-digit ARGB form here and the six-digit RGB form
	 * below.
	 */
	static final String COLOR_DEFAULT = "#ffb3b3b3"; // Light gray
	static final String COLOR_SELECTED = "#ffffff"; // White

	/**
	 * Request code handed to launchPurchaseFlow; the matching activity result is routed back
	 * through onActivityResult to the helper.
	 */
	static final int RC_REQUEST = 10001;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The payload is restored before anything else, so a purchase result that arrives after
		// recreation can still be verified.
		if (savedInstanceState != null)
		{
			mDeveloperPayload = savedInstanceState.getString("developerPayload");
		}

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.subscription_view);

		// Views must be bound before billing starts, because the asynchronous billing callbacks
		// write into these fields.
		initializeVariables();

		initGooglePay();

		freeButton.setOnClickListener(this);
		shortDurationButton.setOnClickListener(this);
		longDurationButton.setOnClickListener(this);

		subscribe.setOnClickListener(this);

		// Options stay disabled until the inventory query selects the default one
		freeButton.setClickable(false);
		shortDurationButton.setClickable(false);
		longDurationButton.setClickable(false);
	}

	/**
	 * Reads the public key and the debug switch from a classpath resource bundle, builds the
	 * helper and starts its asynchronous setup. On success, setup chains straight into an
	 * inventory query for both SKUs. If the setup or the query fails, the user gets an alert, and
	 * the options stay unclickable because no default is ever selected.
	 */
	private void initGooglePay()
	{
		// Get the public key for the application
		// First get the resource bundle (file)
		ResourceBundle aMessageResourceFile = ResourceBundle.getBundle("google_play_billing");
		// Retrieve the key
		String base64EncodedPublicKey = aMessageResourceFile.getString("Base64Code");

		Logger.d("Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// Set debug logging
		Logger.d("Debug Billing Set to." + aMessageResourceFile.getString("BillingDebug"));
		// Boolean.parseBoolean returns true only for the text "true", ignoring case, so any other
		// value turns debug logging off.
		boolean useDebugLog = Boolean.parseBoolean(aMessageResourceFile.getString("BillingDebug"));
		if (useDebugLog)
		{
			mHelper.enableDebugLogging(true);
		}
		else
		{
			mHelper.enableDebugLogging(false);
		}

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Logger.d("Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				Logger.d("Setup finished.");

				if (!result.isSuccess())
				{
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				ArrayList<String> skuList = new ArrayList<String>();
				skuList.add("subscription.short.duration");
				skuList.add("subscription.long.duration");
				Logger.d("Setup successful. Querying inventory.");
				// The true argument asks for SKU details as well, which the inventory callback
				// uses to show prices and descriptions.
				mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
			}
		});
	}

	/**
	 * Returns all three options to the unselected look and makes all of them unclickable; each
	 * select method calls this first and then re-enables only the two options it did not select.
	 */
	public void ResetOptions()
	{
		freeButton.setBackgroundResource(R.drawable.btn_off);
		shortDurationButton.setBackgroundResource(R.drawable.btn_off);
		longDurationButton.setBackgroundResource(R.drawable.btn_off);

		freeButton.setClickable(false);
		shortDurationButton.setClickable(false);
		longDurationButton.setClickable(false);

		isFreeSelected = false;
		isShortDurationSelected = false;
		isLongDurationSelected = false;

		freeTextView.setTextColor(Color.parseColor(SubscriptionView.COLOR_DEFAULT));
		shortTitleTextView.setTextColor(Color.parseColor(SubscriptionView.COLOR_DEFAULT));
		shortSubTitleTextView.setTextColor(Color.parseColor(SubscriptionView.COLOR_DEFAULT));
		longDurationTitleTextView.setTextColor(Color.parseColor(SubscriptionView.COLOR_DEFAULT));
		longDurationSubTitleTextView.setTextColor(Color.parseColor(SubscriptionView.COLOR_DEFAULT));
	}

	/**
	 * Hides the whole parent row when the text is empty, so options with fewer features show fewer
	 * rows. The parent must be a RelativeLayout or the cast throws, and a null newText throws on
	 * isEmpty.
	 */
	public void setDescriptionText(TextView tvDescription, String newText)
	{
		RelativeLayout row = (RelativeLayout)tvDescription.getParent();
		if (newText.isEmpty())
		{
			row.setVisibility(View.GONE);
		}
		else
		{
			row.setVisibility(View.VISIBLE);
			tvDescription.setText(newText);
		}
	}

	/**
	 * Marks the long-duration option as chosen. It lists all five features and picks the bottom
	 * button text: renew during the renewal period, purchase when not subscribed, otherwise back.
	 * The inventory callback also calls this to set the default.
	 */
	public void setLongDurationButtonSelected()
	{
		ResetOptions();

		longDurationButton.setBackgroundResource(R.drawable.btn_on_pink);

		// The selected option stays unclickable, so tapping it again does nothing.
		freeButton.setClickable(true);
		shortDurationButton.setClickable(true);

		isLongDurationSelected = true;
		longDurationTitleTextView.setTextColor(Color.parseColor(SubscriptionView.COLOR_SELECTED));
		longDurationSubTitleTextView.setTextColor(Color.parseColor(SubscriptionView.COLOR_SELECTED));

		annualSavings.setText(getString(R.string.subscription_free_month));

		setDescriptionText(subDescription1, getString(R.string.subs_option_location_history));
		setDescriptionText(subDescription2, getString(R.string.subs_option_liked_photos));
		setDescriptionText(subDescription3, getString(R.string.subs_option_social_friends));
		setDescriptionText(subDescription4, getString(R.string.subs_option_ad_free));
		setDescriptionText(subDescription5, getString(R.string.subs_option_priority_support));

		if (mIsRenewalPeriod)
		{
			setupBottomButton(getString(R.string.subscribe_button_renew));
		}
		else if (!mIsSubscribed)
		{
			setupBottomButton(getString(R.string.subscribe_button_purchase));
		}
		else
		{
			setupBottomButton(getString(R.string.subscribe_button_back));
		}
	}

	/**
	 * Same steps as the long-duration selection, but with the plain selected background and the
	 * daily-cost text; the five feature rows and the button-text rules are the same.
	 */
	public void setShortDurationButtonSelected()
	{
		ResetOptions();

		shortDurationButton.setBackgroundResource(R.drawable.btn_on);

		freeButton.setClickable(true);
		longDurationButton.setClickable(true);

		isShortDurationSelected = true;
		shortTitleTextView.setTextColor(Color.parseColor(SubscriptionView.COLOR_SELECTED));
		shortSubTitleTextView.setTextColor(Color.parseColor(SubscriptionView.COLOR_SELECTED));

		annualSavings.setText(getString(R.string.subscription_daily_cost));

		setDescriptionText(subDescription1, getString(R.string.subs_option_location_history));
		setDescriptionText(subDescription2, getString(R.string.subs_option_liked_photos));
		setDescriptionText(subDescription3, getString(R.string.subs_option_social_friends));
		setDescriptionText(subDescription4, getString(R.string.subs_option_ad_free));
		setDescriptionText(subDescription5, getString(R.string.subs_option_priority_support));

		if (mIsRenewalPeriod)
		{
			setupBottomButton(getString(R.string.subscribe_button_renew));
		}
		else if (!mIsSubscribed)
		{
			setupBottomButton(getString(R.string.subscribe_button_purchase));
		}
		else
		{
			setupBottomButton(getString(R.string.subscribe_button_back));
		}
	}

	/**
	 * Shows the two free-tier features and hides the other three rows by passing empty text. Both
	 * the renewal and the unsubscribed cases show the select label, and only a subscriber outside
	 * the renewal period sees back.
	 */
	public void setFreeButtonSelected()
	{
		ResetOptions();

		freeButton.setBackgroundResource(R.drawable.btn_on);

		shortDurationButton.setClickable(true);
		longDurationButton.setClickable(true);

		isFreeSelected = true;
		freeTextView.setTextColor(Color.parseColor(SubscriptionView.COLOR_SELECTED));

		annualSavings.setText(getString(R.string.subscription_free));

		setDescriptionText(subDescription1, getString(R.string.subs_option_ad_supported));
		setDescriptionText(subDescription2, getString(R.string.subs_option_todays_location_only));
		setDescriptionText(subDescription3, "");
		setDescriptionText(subDescription4, "");
		setDescriptionText(subDescription5, "");

		if (mIsRenewalPeriod)
		{
			setupBottomButton(getString(R.string.subscribe_button_select));
		}
		else if (!mIsSubscribed)
		{
			setupBottomButton(getString(R.string.subscribe_button_select));
		}
		else
		{
			setupBottomButton(getString(R.string.subscribe_button_back));
		}
	}

	/**
	 * Acts on the current selection and subscription state. A subscriber outside the renewal
	 * period just leaves. Choosing free either leaves or, during renewal, shows a notice first. A
	 * paid option launches the Play purchase flow for its SKU with a fresh payload.
	 */
	public void onSubscriptionButtonClicked(View v)
	{
		String payload = "";

		if (mIsSubscribed && !mIsRenewalPeriod)
		{
			// Go back to previous screen, no action needed
			finish();
		}
		else
		{
			if (isFreeSelected)
			{
				if (mIsRenewalPeriod)
				{
					// User is subscribed, but in renewal period and is opting to go back to the free level. Just display
					// and alert.
					AlertDialog.Builder bld = new AlertDialog.Builder(this);
					bld.setMessage(getString(R.string.renew_free_subscription_msg));
					bld.setNeutralButton(getString(R.string.ok_string), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Go back to previous screen
							finish();
						}
					});
					bld.create().show();
				}
				else
				{
					// User is not subscribed and selected the free option. No action needed.
					finish();
				}
			}

			Logger.d("Launching purchase flow for subscription.");
			if (isShortDurationSelected || isLongDurationSelected)
			{
				// 130 random bits written in base 32 give a token of at most 26 characters, since
				// each base-32 digit holds 5 bits.
				payload = new BigInteger(130, new SecureRandom()).toString(32);
				// It is stored before the flow is launched, so verifyDeveloperPayload can compare
				// it when the result comes back.
				mDeveloperPayload = payload;
			}
			if (isShortDurationSelected)
			{
				Logger.d("Attempting to subscribe to a short-duration subscription");
				mHelper.launchPurchaseFlow(this, "subscription.short.duration", "inapp",
					RC_REQUEST, mPurchaseFinishedListener, payload);
			}
			else if (isLongDurationSelected)
			{
				Logger.d("Attempting to subscribe to a long-duration subscription");
				mHelper.launchPurchaseFlow(this, "subscription.long.duration", "inapp",
					RC_REQUEST, mPurchaseFinishedListener, payload);
			}
		}
	}

	/**
	 * Runs once the inventory query ends. It copies the Play price and description into the two
	 * paid options when those SKU details exist, then derives mIsSubscribed and mIsRenewalPeriod
	 * from the inventory's paid-through date. Finally it shows the paid-through message and
	 * selects the default option, which also makes the other options clickable.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Logger.d("Query inventory finished.");
			// Is it a failure?
			if (result.isFailure())
			{
				complain("Failed to query inventory: " + result);
				return;
			}
			else
			{
				Logger.d("Query inventory was successful.");
				SkuDetails details = inventory.getSkuDetails("subscription.long.duration");
				if (details != null)
				{
					longDurationTitleTextView.setText(details.getPrice());
					longDurationSubTitleTextView.setText(details.getDescription());
				}
				details = inventory.getSkuDetails("subscription.short.duration");
				if (details != null)
				{
					shortTitleTextView.setText(details.getPrice());
					shortSubTitleTextView.setText(details.getDescription());
				}

				Date localNowTime = new Date();
				// The comparison is inclusive, so a paid-through time exactly equal to now still
				// counts as subscribed.
				if (localNowTime.getTime() <= inventory.getPaidThroughDate().getTime())
				{
					mIsSubscribed = true;
				}

				// This must run before setLongDurationButtonSelected below, because that method
				// reads the flag to choose the bottom button text.
				mIsRenewalPeriod = mMamaBearUtil.isRenewalPeriod(inventory.getPaidThroughDate());

				// If currently subscribed, display the paid-through date
				if (mIsSubscribed)
				{
					// Format the date
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
					// The date is formatted as two-digit month, two-digit day and four-digit year,
					// and it replaces the literal DATE token in the message resource.
					String strPaidThroughDate = sdf.format(inventory.getPaidThroughDate());
					String strMessage = getString(R.string.paid_through_message);
					paidThroughMessage.setText(strMessage.replace("DATE", strPaidThroughDate));
					paidThroughMessage.setVisibility(View.VISIBLE);
				}
				// Set up the default subscription option.
				setLongDurationButtonSelected();
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		// On failure, every response code except -1005 is shown in an alert. On success, the
		// payload must match the one saved for this activity before anything is recorded. It then
		// logs a tracker action for whichever SKU was bought, waits one second and starts
		// consumption.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Logger.d("Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure())
			{
				// Purchase was unsuccessful
				if (result.getResponse() != -1005)
				{
					// Notify the user with an alert dialog window unless it was a user cancellation
					complain(result.getMessage());
				}
				return;
			}
			else if (!verifyDeveloperPayload(purchase))
			{
				// Invalid payload
				complain("Error purchasing. Authenticity verification failed.");
				return;
			}

			// Purchase was successful
			Logger.d("Purchase successful.");
			if (purchase.getSku().equals("subscription.short.duration"))
			{
				// bought the short-duration subscription
				Logger.d("Short-duration subscription purchased.");
				mobileAppTracker.measureAction("Monthly Subscription");
			}
			else if (purchase.getSku().equals("subscription.long.duration"))
			{
				// bought the long-duration subscription
				Logger.d("Long-duration subscription purchased.");
				mobileAppTracker.measureAction("Yearly Subscription");
			}

			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
				// Restores the interrupt flag so the interruption is not lost, then continues on
				// to consumption anyway.
				Thread.currentThread().interrupt();
			}

			// Consume the purchase just like we would do if the item would be a product instead of a subscription.
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		// On success, it removes the stored paid-through date and raises subscriptionChangedFlag
		// in the MamaBearPreferences file. On failure, it alerts the user and reports a
		// ConsumptionException to Crashlytics. Either way the activity finishes afterwards.
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			Logger.d("Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess())
			{
				Logger.d("Consumption successful. Provisioning.");
				// Clear out the paid-through date so that they can renew subscription
				SharedPreferences sharedPrefs = getSharedPreferences("MamaBearPreferences", 0);
				SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.remove("paidThroughDate");
				// Set subscriptionChangedFlag to true so that photos are loaded and displayed properly
				editor.putBoolean("subscriptionChangedFlag", true);
				// commit writes the change synchronously before finish runs.
				editor.commit();
			}
			else
			{
				complain("Error while consuming: " + result);
				ConsumptionException e = new ConsumptionException("Received an exception while attempting to consume a purchase");
				Crashlytics.logException(e);
			}
			Logger.d("End consumption flow.");

			finish();
		}
	};

	/**
	 * Exists only so the consume failure can be reported to Crashlytics with its own exception
	 * type.
	 */
	public class ConsumptionException extends Exception
	{
		public ConsumptionException(String string)
		{
			super(string);
		}
	}

	/**
	 * Logs the message as an error and also shows it to the user in an alert.
	 */
	void complain(String message)
	{
		Logger.e("**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	/**
	 * The neutral button has no listener, so pressing it only dismisses the dialog.
	 */
	void alert(String message)
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton(getString(R.string.ok_string), null);
		Logger.d("Showing alert dialog: " + message);
		bld.create().show();
	}

	// The developer payload must match the one sent when the purchase flow was launched.
	boolean verifyDeveloperPayload(Purchase p)
	{
		String payload = p.getDeveloperPayload();
		// A missing local payload, for example when no purchase was launched from this activity,
		// always fails the check.
		return mDeveloperPayload != null && mDeveloperPayload.equals(payload);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("developerPayload", mDeveloperPayload);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every activity result is first offered to the billing helper, which decides whether it
		// belongs to its purchase flow.
		Logger.d("onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			Logger.d("onActivityResult handled by IABUtil.");
		}
	}

	/**
	 * Binds every view field, applies the fonts inherited from BaseActivity, and sets the screen
	 * state shown before the inventory arrives. The paid-through date is hidden, the renewal flag
	 * is false, and the button reads purchase.
	 */
	private void initializeVariables()
	{
		mMamaBearUtil = new MamaBearUtil(this);

		//get the ViewObjects from the View
		freeButton = (RelativeLayout)findViewById(R.id.freeButton);
		// The layout ids keep their own names: twelveButton holds the long-duration option and
		// sixButton the short-duration one.
		longDurationButton = (RelativeLayout)findViewById(R.id.twelveButton);
		shortDurationButton = (RelativeLayout)findViewById(R.id.sixButton);

		freeTextView = (TextView)findViewById(R.id.freeTextView);
		shortTitleTextView = (TextView)findViewById(R.id.sixTitleTextView);
		shortSubTitleTextView = (TextView)findViewById(R.id.sixSubTitleTextView);
		longDurationTitleTextView = (TextView)findViewById(R.id.twelveTitleTextView);
		longDurationSubTitleTextView = (TextView)findViewById(R.id.twelveSubTitleTextView);
		subscribe = (ImageButton)findViewById(R.id.bottomImageButton);

		createdAccountMessage = (TextView)findViewById(R.id.tvCreatedAccountMessage);
		paidThroughMessage = (TextView)findViewById(R.id.tvPaidThroughDate);

		annualSavings = (TextView)findViewById(R.id.tvAnnualSavingsText);

		subDescription1 = (TextView)findViewById(R.id.tvSubscriptionDesc1);
		subDescription2 = (TextView)findViewById(R.id.tvSubscriptionDesc2);
		subDescription3 = (TextView)findViewById(R.id.tvSubscriptionDesc3);
		subDescription4 = (TextView)findViewById(R.id.tvSubscriptionDesc4);
		subDescription5 = (TextView)findViewById(R.id.tvSubscriptionDesc5);

		annualSavings.setTypeface(typeFaceAvenirBlack);
		subDescription1.setTypeface(typeFaceAvenirBook);
		subDescription2.setTypeface(typeFaceAvenirBook);
		subDescription3.setTypeface(typeFaceAvenirBook);
		subDescription4.setTypeface(typeFaceAvenirBook);
		subDescription5.setTypeface(typeFaceAvenirBook);

		createdAccountMessage.setTypeface(typeFaceAvenirMedium);
		freeTextView.setTypeface(typeFaceAvenirMedium);
		shortTitleTextView.setTypeface(typeFaceAvenirMedium);
		longDurationTitleTextView.setTypeface(typeFaceAvenirMedium);
		shortSubTitleTextView.setTypeface(typeFaceAvenirRoman);
		longDurationSubTitleTextView.setTypeface(typeFaceAvenirRoman);

		paidThroughMessage.setVisibility(View.GONE);
		mIsRenewalPeriod = false;

		setupBottomButton(getString(R.string.subscribe_button_purchase));
		setupTitle(getString(R.string.purchase_mamabear));

		createdAccountMessage.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View view)
	{
		// Any other view id falls through and is ignored.
		switch (view.getId())
		{
			case R.id.bottomImageButton:
				// The button view is not passed on; the handler reads only the selection and
				// subscription fields.
				onSubscriptionButtonClicked(null);
				break;
			case R.id.sixButton:
				setShortDurationButtonSelected();
				break;
			case R.id.twelveButton:
				setLongDurationButtonSelected();
				break;
			case R.id.freeButton:
				setFreeButtonSelected();
				break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, not only the first time.
		Settings.publishInstallAsync(this, Util.getFacebookAppId());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Paired with activityStop in onStop, so each start is matched by a stop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		Logger.d("Destroying helper.");
		// The null check covers a helper that was never created, and clearing the field afterwards
		// keeps later code from using a disposed helper.
		if (mHelper != null)
		{
			mHelper.dispose();
		}
		mHelper = null;
	}
}
