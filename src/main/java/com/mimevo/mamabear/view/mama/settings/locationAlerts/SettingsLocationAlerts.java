/*
 * Lists a cub's safe places and restricted places from the server as tappable rows, each list
 * ending with an "add new" row. onCreate reads the cub's id, phone and name from the launching
 * intent, and onResume uses them to show the cub's picture and name before starting the load. The
 * load runs on two worker threads in sequence: safe places first, then restricted places. The last
 * step signals a handler that dismisses the wait dialog and rebuilds both lists. Tapping any row
 * opens the matching editor screen with the place's data and the current list, then finishes this
 * screen.
 */
package com.mimevo.mamabear.view.mama.settings.locationAlerts;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Settings;
import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.Networking.Types.AlertDefinition;
import com.mimevo.mamabear.Networking.Types.AlertDefinitions;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.Util;
import com.mimevo.mamabear.view.mama.settings.UserAlertAssignmentItems;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsLocationAlerts extends BaseActivity {

	private TextView cubNameTextView;

	private String itsSelectedCubPhone = "";
	private Intent itsIntent;

	private LinearLayout safePlaceLinearLayout;
	private LinearLayout restrictedPlaceLinearLayout;
	private TextView safePlaceTextView;
	private TextView restrictedPlaceTextView;

	// Default map position for a new safe place, roughly the center of America
	private final String mLatitudeAmerica = "37.8259688";
	private final String mLongitudeAmerica = "-99.1366797";

	// The default value for the geofence radius
	private final String GEO_FENCE_RADIUS_MINIMUM = "100";

	/**
	 * Passed as extras by the restricted-place rows; the shown code never assigns them, so they go
	 * out as they stand.
	 */
	String safePlaceList, restrictedPlaceList;

	private ImageView childProfileImageView;

	private int itsSelectedCubUserId;

	private MamaBearUtil itsMamaBearUtil;
	private Bitmap itsCubBitmapImage;
	private HashMap<String, Bitmap> itsCubPhoneImageMap;
	private String selectedCubName = "";
	private ProgressDialog itsProgressDialog;

	/**
	 * Latest server results for the cub. The worker threads replace these lists wholesale, and the
	 * UI thread reads them only after the handler receives message 2.
	 */
	ArrayList<AlertDefinition> mSafePlaces = new ArrayList<AlertDefinition>();
	ArrayList<AlertDefinition> mRestrictedPlaces = new ArrayList<AlertDefinition>();
	ArrayList<UserAlertAssignmentItems> itsListOfRestrictedPlaces = new ArrayList<UserAlertAssignmentItems>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.settings_location_alerts_temp);

		EasyTracker.getInstance().setContext(this);

		initializeVariables();

		setStylingForTextViews();

		setupButtonActions();
		itsIntent = getIntent();
		// The caller must supply selectedCubUserId; if it is missing, unboxing the null result
		// throws a NullPointerException.
		itsSelectedCubUserId = (Integer) itsIntent.getSerializableExtra("selectedCubUserId");
		// onResume uses this phone as the key for the cub image lookup, and the cub id as the
		// query for both place lists.
		itsSelectedCubPhone = (String) itsIntent.getSerializableExtra("selectedCubPhoneNumber");
		selectedCubName = (String) itsIntent.getSerializableExtra("selectedCubName");
	}

	private void setStylingForTextViews() {
	}

	private void initializeVariables() {

		setupTitle(getString(R.string.location_alerts));
		setupSaveBottomButton();
		cubNameTextView = (TextView) findViewById(R.id.cubNameTextView);
		cubNameTextView.setTypeface(typeFaceGothamBold);
		safePlaceTextView = (TextView) findViewById(R.id.safePlaceTextView);
		restrictedPlaceTextView = (TextView) findViewById(R.id.restrictedPlaceTextView);
		childProfileImageView = (ImageView) findViewById(R.id.childProfileImageView);
		safePlaceLinearLayout = (LinearLayout) findViewById(R.id.safePlaceLinearLayout);
		restrictedPlaceLinearLayout = (LinearLayout) findViewById(R.id.restrictedPlaceLinearLayout);
		safePlaceTextView.setTypeface(typeFaceGothamBook);
		restrictedPlaceTextView.setTypeface(typeFaceGothamBook);
	}

	private void setupButtonActions() {
		// bottomImageButton is set up by setupSaveBottomButton in initializeVariables, so that
		// call must run first. Here the button only closes the screen and sends nothing to the
		// server.
		bottomImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onBackPressed() {
		this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports an app install to Facebook on every resume, using the id from Util.
		Settings.publishInstallAsync(this, Util.getFacebookAppId());
		itsMamaBearUtil = new MamaBearUtil(this);

		// The image map is rebuilt on each resume, so a picture changed on another screen is shown
		// on return.
		itsCubPhoneImageMap = itsMamaBearUtil.getCubPhoneImageMap(itsSelectedCubPhone);
		itsCubBitmapImage = itsCubPhoneImageMap.get(itsSelectedCubPhone);

		if (selectedCubName != null) {
			cubNameTextView.setText(selectedCubName);
		}

		// With no image stored for this phone, the image view keeps its layout size and content.
		if (itsCubBitmapImage != null) {
			ViewGroup.LayoutParams params = childProfileImageView.getLayoutParams();
			// profileWidth and profileHeight are not declared in this class and come from the
			// superclass.
			params.width = profileWidth;
			params.height = profileHeight;
			childProfileImageView.setLayoutParams(params);
			childProfileImageView.setImageBitmap(itsCubBitmapImage);
		}

		// Runs on every resume, so returning to this screen fetches both lists again.
		checkPlacesLists();

	}

	// 1: loading failed, 2: both lists loaded, anything else closes the screen
	private Handler itsProgressBarHandler = new Handler() {
		@Override
		public void handleMessage(Message theMessage) {
			if (theMessage.what == 1) {
				itsProgressDialog.dismiss();
			} else if (theMessage.what == 2) {
				itsProgressDialog.dismiss();

				// The two lists live in separate layouts, so drawing restricted places before safe
				// places does not change what appears.
				displayRestrictedPlace();
				displaySafePlace();
			} else {
				itsProgressDialog.dismiss();
				finish();
			}
		}
	};

	private void checkPlacesLists() {
		// The dialog is shown on the UI thread before the worker starts, so every later message
		// finds a dialog to dismiss. It is indeterminate and waits for the handler.
		itsProgressDialog = ProgressDialog.show(SettingsLocationAlerts.this, "", "Please wait...", true);
		Thread aThread = new Thread() {
			@Override
			public void run() {
				checkSafePlaces();
			}
		};
		aThread.start();

	}

	/**
	 * Runs on the first worker thread. The restricted fetch starts only after the safe fetch
	 * succeeds, so a failure here skips it and posts message 1 straight away.
	 */
	private void checkSafePlaces() {
		try {
			MbServices aMbServices = new MbServices(SettingsLocationAlerts.this);
			// The result replaces the whole list. The third argument is passed through to
			// MbServices unchanged.
			mSafePlaces = aMbServices.getAlertDefinitions(itsSelectedCubUserId, "SAFE_PLACE", "safePlaceList");
			checkRestrictedPlacesList();
		}

		catch (Exception e) {
			// This call is made from the worker thread, not the UI thread.
			ToastMsgUtil.showMessage(getString(R.string.connection_error), SettingsLocationAlerts.this);
			e.printStackTrace();
			itsProgressBarHandler.sendEmptyMessage(1);
		}
	}

	private void checkRestrictedPlacesList() {
		Thread aThread = new Thread() {
			@Override
			public void run() {
				checkRestrictedPlaces();

			}
		};
		aThread.start();
	}

	/**
	 * Runs on the second worker thread. Only its success posts message 2, which is the only path
	 * that draws the lists.
	 */
	private void checkRestrictedPlaces() {

		try {
			MbServices aMbServices = new MbServices(SettingsLocationAlerts.this);
			mRestrictedPlaces = aMbServices.getAlertDefinitions(itsSelectedCubUserId, "RESTRICTED_PLACE", "restrictedPlaceList");
			itsProgressBarHandler.sendEmptyMessage(2);
		}

		catch (Exception e) {
			ToastMsgUtil.showMessage(getString(R.string.connection_error), SettingsLocationAlerts.this);
			e.printStackTrace();
			itsProgressBarHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Clears the layout first so that repeated resumes do not stack duplicate rows. With two safe
	 * places the layout ends up with three rows: two names plus "add new"; with none it holds only
	 * the add row.
	 */
	private void displaySafePlace() {
		runOnUiThread(new Runnable() {
			public void run() {
				safePlaceLinearLayout.removeAllViews();
				for (final AlertDefinition place : mSafePlaces) {
					TextView placeTextView = new TextView(SettingsLocationAlerts.this);
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					placeTextView.setText("\t" + place.name);
					placeTextView.setTypeface(typeFaceGothamBook);
					placeTextView.setTextSize(13);
					placeTextView.setBackgroundResource(R.drawable.input);
					placeTextView.setGravity(Gravity.CENTER_VERTICAL);
					placeTextView.setLayoutParams(param);
					Drawable img = getResources().getDrawable(R.drawable.grey_arrow);
					placeTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
					placeTextView.setCompoundDrawablePadding(10);
					placeTextView.setPadding(12, 0, 30, 0);
					// Captures the loop's final place, so each row opens the editor for its own
					// place.
					placeTextView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent aIntent;
							aIntent = new Intent(SettingsLocationAlerts.this, SafePlaceAlertAssignments.class);
							aIntent.putExtra("userAlertAssignmentId", place.id);
							aIntent.putExtra("cubUserId", itsSelectedCubUserId);
							aIntent.putExtra("alertStatus", place.alertStatus);
							aIntent.putExtra("safePlaceNameVal", place.name);
							aIntent.putExtra("safePlaceAddressVal", place.address);
							aIntent.putExtra("selectedCubUserId", itsSelectedCubUserId);
							aIntent.putExtra("selectedCubPhoneNumber", itsSelectedCubPhone);
							aIntent.putExtra("selectedCubName", selectedCubName);
							// Coordinates and radius are sent as strings, the same form the add
							// row uses for its defaults.
							aIntent.putExtra("safePlaceLatitude", place.latitude.toString());
							aIntent.putExtra("safePlaceLongitude", place.longitude.toString());
							aIntent.putExtra("safePlaceGeoFenceRadiusInMeters", place.geoFenceRadius.toString());
							aIntent.putExtra("isNew", false);
							aIntent.putExtra("isArrivalAlert", place.alertOnArrival);
							aIntent.putExtra("isDepartureAlert", place.alertOnDeparture);

							// The whole current safe-place list is wrapped and sent along with the
							// chosen place.
							AlertDefinitions safePlacesWrapper = new AlertDefinitions(mSafePlaces);
							aIntent.putExtra("safePlaceList", safePlacesWrapper);
							aIntent.putExtra("selectedCubs", new HashMap<Integer, Integer>());
							HashMap<Integer, Integer> aSelectedGuardianMap = new HashMap<Integer, Integer>();
							// Maps the mother's user id to itself, so the current guardian starts
							// out selected in the editor.
							aSelectedGuardianMap.put(Integer.valueOf(itsMamaBearUtil.getMamaUserId()), Integer.valueOf(itsMamaBearUtil.getMamaUserId()));
							aIntent.putExtra("selectedGuardians", aSelectedGuardianMap);

							startActivity(aIntent);
							// Finishes this screen after starting the editor.
							finish();

						}
					});
					safePlaceLinearLayout.addView(placeTextView);
				}

				// Built after the loop, so the add row always comes last. Its text is larger than
				// the place rows' (15 against 13).
				TextView placeTextView = new TextView(SettingsLocationAlerts.this);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				placeTextView.setText("\t" + getString(R.string.add_new));
				placeTextView.setTypeface(typeFaceGothamBook);
				placeTextView.setTextSize(15);
				placeTextView.setBackgroundResource(R.drawable.input);
				placeTextView.setGravity(Gravity.CENTER_VERTICAL);
				placeTextView.setLayoutParams(param);
				Drawable img = getResources().getDrawable(R.drawable.grey_arrow);
				placeTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
				placeTextView.setCompoundDrawablePadding(10);
				placeTextView.setPadding(12, 0, 30, 0);
				placeTextView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent aIntent;
						aIntent = new Intent(SettingsLocationAlerts.this, SafePlaceAlertAssignments.class);
						// Id 0 and isNew true mark this as a new place; the editor opens at the
						// default map position with the default radius.
						aIntent.putExtra("userAlertAssignmentId", 0);
						aIntent.putExtra("alertStatus", 1);// active by default
						aIntent.putExtra("isNew", true);
						aIntent.putExtra("safePlaceNameVal", "");
						aIntent.putExtra("safePlaceAddressVal", "");
						aIntent.putExtra("selectedCubUserId", itsSelectedCubUserId);
						aIntent.putExtra("cubUserId", itsSelectedCubUserId);
						aIntent.putExtra("selectedCubPhoneNumber", itsSelectedCubPhone);
						aIntent.putExtra("selectedCubName", selectedCubName);
						aIntent.putExtra("safePlaceLatitude", mLatitudeAmerica);
						aIntent.putExtra("safePlaceLongitude", mLongitudeAmerica);
						aIntent.putExtra("safePlaceGeoFenceRadiusInMeters", GEO_FENCE_RADIUS_MINIMUM);

						AlertDefinitions safePlacesWrapper = new AlertDefinitions(mSafePlaces);
						aIntent.putExtra("safePlaceList", safePlacesWrapper);
						aIntent.putExtra("selectedCubs", new HashMap<Integer, Integer>());
						HashMap<Integer, Integer> aSelectedGuardianMap = new HashMap<Integer, Integer>();
						aSelectedGuardianMap.put(Integer.valueOf(itsMamaBearUtil.getMamaUserId()), Integer.valueOf(itsMamaBearUtil.getMamaUserId()));
						aIntent.putExtra("selectedGuardians", aSelectedGuardianMap);
						startActivity(aIntent);
						finish();

					}
				});
				safePlaceLinearLayout.addView(placeTextView);
			}
		});
	}

	/**
	 * Builds the restricted rows the same way displaySafePlace builds the safe ones, clearing the
	 * layout first. Each row opens the restricted-place editor instead, and no coordinates or
	 * radius are sent.
	 */
	private void displayRestrictedPlace() {
		runOnUiThread(new Runnable() {
			public void run() {

				restrictedPlaceLinearLayout.removeAllViews();

				for (final AlertDefinition place : mRestrictedPlaces) {

					TextView placeTextView = new TextView(SettingsLocationAlerts.this);
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					placeTextView.setText("\t" + place.name);
					placeTextView.setTypeface(typeFaceGothamBook);
					placeTextView.setTextSize(13);
					placeTextView.setBackgroundResource(R.drawable.input);
					placeTextView.setGravity(Gravity.CENTER_VERTICAL);
					placeTextView.setLayoutParams(param);
					Drawable img = getResources().getDrawable(R.drawable.grey_arrow);
					placeTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
					placeTextView.setCompoundDrawablePadding(10);
					placeTextView.setPadding(12, 0, 30, 0);
					placeTextView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent aIntent;
							aIntent = new Intent(SettingsLocationAlerts.this, RestrictedPlaceAlertAssignments.class);
							aIntent.putExtra("userAlertAssignmentId", place.id);
							aIntent.putExtra("alertStatus", place.alertStatus);
							aIntent.putExtra("restrictedNameVal", place.name);
							aIntent.putExtra("isNew", false);
							aIntent.putExtra("cubUserId", itsSelectedCubUserId);
							aIntent.putExtra("restrictedAddressVal", place.address);
							aIntent.putExtra("selectedCubUserId", itsSelectedCubUserId);
							aIntent.putExtra("selectedCubPhoneNumber", itsSelectedCubPhone);
							aIntent.putExtra("selectedCubName", selectedCubName);
							// These are the String fields declared at the top of the class, not
							// the mSafePlaces and mRestrictedPlaces lists.
							aIntent.putExtra("safePlaceList", safePlaceList);
							aIntent.putExtra("restrictedPlaceList", restrictedPlaceList);

							aIntent.putExtra("selectedCubs", new HashMap<Integer, Integer>());
							HashMap<Integer, Integer> aSelectedGuardianMap = new HashMap<Integer, Integer>();
							// As with the safe rows, the mother's user id is pre-selected as a
							// guardian.
							aSelectedGuardianMap.put(Integer.valueOf(itsMamaBearUtil.getMamaUserId()), Integer.valueOf(itsMamaBearUtil.getMamaUserId()));
							aIntent.putExtra("selectedGuardians", aSelectedGuardianMap);

							startActivity(aIntent);
							finish();

						}
					});
					restrictedPlaceLinearLayout.addView(placeTextView);

				}

				TextView placeTextView = new TextView(SettingsLocationAlerts.this);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				placeTextView.setText("\t" + getString(R.string.add_new));
				placeTextView.setTypeface(typeFaceGothamBook);
				placeTextView.setTextSize(15);
				placeTextView.setBackgroundResource(R.drawable.input);
				placeTextView.setGravity(Gravity.CENTER_VERTICAL);
				placeTextView.setLayoutParams(param);
				Drawable img = getResources().getDrawable(R.drawable.grey_arrow);
				placeTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
				placeTextView.setCompoundDrawablePadding(10);
				placeTextView.setPadding(12, 0, 30, 0);
				placeTextView.setOnClickListener(new View.OnClickListener() {

					// Unlike the safe-place add row, this sends an empty guardian map and no
					// cubUserId extra; the cub id goes only as selectedCubUserId.
					@Override
					public void onClick(View v) {
						Intent aIntent;
						aIntent = new Intent(SettingsLocationAlerts.this, RestrictedPlaceAlertAssignments.class);
						aIntent.putExtra("userAlertAssignmentId", 0);
						aIntent.putExtra("alertStatus", 1); // active by default
						aIntent.putExtra("isNew", true);
						aIntent.putExtra("restrictedNameVal", "");
						aIntent.putExtra("restrictedAddressVal", "");
						aIntent.putExtra("selectedCubUserId", itsSelectedCubUserId);
						aIntent.putExtra("selectedCubPhoneNumber", itsSelectedCubPhone);
						aIntent.putExtra("selectedCubName", selectedCubName);
						aIntent.putExtra("safePlaceList", safePlaceList);
						aIntent.putExtra("restrictedPlaceList", restrictedPlaceList);

						aIntent.putExtra("selectedCubs", new HashMap<Integer, Integer>());
						aIntent.putExtra("selectedGuardians", new HashMap<Integer, Integer>());

						startActivity(aIntent);
						finish();

					}
				});
				restrictedPlaceLinearLayout.addView(placeTextView);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

	}
}
