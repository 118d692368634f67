package com.mimevo.mamabear.view.mama.settings;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.Networking.Types.AlertDefinition;
import com.mimevo.mamabear.Networking.Types.AlertDefinitions;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.AlertsUtil;
import com.mimevo.mamabear.util.CubIndividualMessageDialog;
import com.mimevo.mamabear.util.DateUtil;
import com.mimevo.mamabear.util.ImageUtil;
import com.mimevo.mamabear.util.LocationUtil;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.view.mama.settings.locationAlerts.SafePlaceAlertAssignments;
import com.google.analytics.tracking.android.EasyTracker;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Detail screen for a cub's last known location, showing name, photo, how long ago they arrived,
 * and an address resolved in the background.
 */
public class CubDetailsDialog extends  BaseActivity implements View.OnClickListener {

	private String mPhone;

	private int mUserId;

	private String mTimestamp;

	private double mLatitude;

	private double mLongitude;

	private String mCurrentAddress;

	private MamaBearUtil mMamaBearUtil;

	private double mGeoFenceRadiusInMeters;

	/**
	 * Kept as a string because the Name This Place screen receives its radius as a string extra.
	 */
	private final String GEO_FENCE_RADIUS_MINIMUM = "100";

	private boolean isFromMamaPage = true;

	private LinearLayout buttonLinearLayout;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.cub_map_details );
		mMamaBearUtil = new MamaBearUtil(this);
		Intent intent = getIntent();
		// Missing extras fall back to 0, 0.0 or true, so a bare intent opens with user 0 at
		// latitude and longitude 0.0.
		mUserId = intent.getIntExtra("user_id", 0);	
		mTimestamp = intent.getStringExtra("timestamp");
		mLatitude = intent.getDoubleExtra("latitude", 0.0);
		mLongitude = intent.getDoubleExtra("longitude", 0.0);
		mGeoFenceRadiusInMeters = intent.getDoubleExtra("geoFenceRadius", 0.0);
		isFromMamaPage = intent.getBooleanExtra("isFromMamaPage", true);
		mPhone = intent.getStringExtra("phone");

		//Display the cub details
		ImageView icon =(ImageView) findViewById(R.id.ivCubImage);
		TextView name = (TextView) findViewById(R.id.tvCubName);
		TextView address = (TextView) findViewById(R.id.tvLastLocationAdress);
		TextView arrivedTime = (TextView) findViewById(R.id.tvArrivedTime);
		Button nameThisPlace = (Button) findViewById(R.id.bNameThisPlace);
		Button sendMessage = (Button) findViewById(R.id.bSendMessage);
		buttonLinearLayout = (LinearLayout) findViewById(R.id.buttonLinearLayout);
		
		if(!isFromMamaPage){
			buttonLinearLayout.setVisibility(View.GONE);
		}
		
		icon.setImageBitmap(ImageUtil.getRoundedCornerBitmap(mMamaBearUtil.getImage(mPhone)));
		name.setText(mMamaBearUtil.getUserName(mUserId));
		//Place a place holder in the address text view
		address.setText(getString(R.string.reverse_geocoding_address));
		// mTimestamp must match DateUtil.YYYY_MM_DD_HH_MM_SS for the arrival age to be computed.
		Date arrivedAtDate = DateUtil.getDate(DateUtil.YYYY_MM_DD_HH_MM_SS, mTimestamp);
		arrivedTime.setText(DateUtil.convertDateToAge(this, arrivedAtDate));
		
		//Add Click Listeners
		nameThisPlace.setOnClickListener(this);
		sendMessage.setOnClickListener(this);
		
		//Disable the name this place button for guardians
		if (mMamaBearUtil.isGuardian(mUserId)) {
			disableNameThisPlaceButton(nameThisPlace);
		}

		//Start a background task to fetch location and safe place data
		CubDetailBackgroundTask task = new CubDetailBackgroundTask(address, nameThisPlace, mUserId, mLatitude, mLongitude);
		// The integer argument is ignored by doInBackground.
		task.execute(1);
	}



	/**
	 * Disables name this place button
	 * 
	 * @param button Instance of the Name this place button
	 */
	protected void disableNameThisPlaceButton(Button button) {
		button.setEnabled(false);
		// Alpha 150 out of 255 dims the background so the button looks disabled.
		button.getBackground().setAlpha(150);
	}

	//Click Event Handlers
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.bNameThisPlace:
			EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "  Name This Place (Cub Detail)", 1L);
			FlurryAgent.logEvent("Tapped Name This Place");
			intent.setClass(this, SafePlaceAlertAssignments.class);
			intent.putExtra("isFromCubView", Boolean.valueOf(true));
			intent.putExtra("userAlertAssignmentId", 0);
			intent.putExtra("cubUserId", mUserId);
			intent.putExtra("alertStatus", 1);
			intent.putExtra("safePlaceNameVal", "");
			intent.putExtra("safePlaceAddressVal", mCurrentAddress);

			// cub id, phone number and name
			intent.putExtra("selectedCubUserId", mUserId);
			intent.putExtra("selectedCubPhoneNumber", mMamaBearUtil.getCubPhone(mUserId));
			intent.putExtra("selectedCubName", mMamaBearUtil.getCubName(mUserId));

			intent.putExtra("isNew", Boolean.valueOf(true));
			// Prefilled default time window for the new safe place.
			intent.putExtra("startTime", "8:00 AM");
			intent.putExtra("endTime", "3:00 PM");

			intent.putExtra("selectedCubs", new HashMap());
			// Seven flags, one per weekday, all 1 so every day starts selected.
			int[] args = new int[] {1, 1, 1, 1, 1, 1, 1};
			intent.putExtra("selectedDays", args);

			intent.putExtra("safePlaceLatitude", Double.valueOf(this.mLatitude).toString());
			intent.putExtra("safePlaceLongitude", Double.valueOf(this.mLongitude).toString());
			intent.putExtra("safePlaceGeoFenceRadiusInMeters", GEO_FENCE_RADIUS_MINIMUM);
			intent.putExtra("safePlaceList", new AlertDefinitions());

			//Parse the mama user id; stays null if it is not a number
			Integer mamaUserId = null;
			try {
				mamaUserId = Integer.valueOf(mMamaBearUtil.getMamaUserId());
			} catch (NumberFormatException e) {
				Logger.e("Invalid mama user id", e);
			}
			HashMap<Integer,Integer> aSelectedGuardianMap = new HashMap<Integer,Integer>();
			// If the id was not numeric, the map holds a single null key and value; HashMap
			// accepts both.
			aSelectedGuardianMap.put(mamaUserId, mamaUserId);
			intent.putExtra("selectedGuardians", aSelectedGuardianMap);

			startActivity(intent);
			break;

		case R.id.bSendMessage:
			EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "  Messages Button (Cub Detail)", 1L);
			FlurryAgent.logEvent("Tapped Send Message");
			CubIndividualMessageDialog msgDialog = new CubIndividualMessageDialog(this, 
					mMamaBearUtil.getUserPhone(mUserId), mMamaBearUtil.getUserEmail(mUserId));
			msgDialog.showIndividualMessageAlertDialog();
			break;

		default:
			break;

		}

	}

	/* Background task that fetches the address and Safe place and Restricted Place data for a Cub
	 * 
	 */
	private class CubDetailBackgroundTask extends AsyncTask<Integer,Void,String>{

		//Variables to store the input arguments
		
		//Address textview reference
		private final WeakReference<TextView> mAddress;
		
		//Name this place button reference
		private final WeakReference<Button> mNameThisPlaceButton;
		
		//Latitude and Longitude
		double mLatitude;
		double mLongitude;
		
		//Cub to which the current address belongs
		int mUserId;
		
		//Whether a safe or restricted place was found at the location
		boolean mSafeRestrictedPlaceFound = false;
		
		/*Constructor 
		 * 
		 * @param address - The address text view
		 * @param nameThisPlace - The name this place button
		 * @param userId - The id of the selected cub
		 * @param latitude
		 * @param longitude
		 */
		public CubDetailBackgroundTask(TextView address, Button nameThisPlace, int userId, double latitude, double longitude){
			// Weak references let the views be collected if the screen goes away before the lookup
			// finishes.
			mAddress = new WeakReference<TextView>(address);
			mNameThisPlaceButton = new WeakReference<Button>(nameThisPlace);
			mLatitude = latitude;
			mLongitude = longitude;
			mUserId = userId;	
		}

		@Override
		protected String doInBackground(Integer... dummyValue) {

			//Proximity threshold in miles (about 100 meters)
			double distanceInMiles = 0.0621371;
			String aCubsCurrentLocation = "";
			MbServices mServices = new MbServices(CubDetailsDialog.this);

			try {

				// Check for Safe Place
				for (AlertDefinition aSafePlace : mServices.getAlertDefinitions(mUserId, "SAFE_PLACE", "safePlaceList")) {

					// 0.0621371 miles is about 100 m (0.0621371 × 1609.34 ≈ 100). The loop does
					// not break, so the last matching place in list order wins.
					if(AlertsUtil.calcDistance(mLatitude, mLongitude, aSafePlace.latitude, aSafePlace.longitude) <= distanceInMiles){
						aCubsCurrentLocation = aSafePlace.name;
						mSafeRestrictedPlaceFound = true;

					}
				}

				// Check for Restricted Place
				if(aCubsCurrentLocation.length() == 0){
					for (AlertDefinition aRestrictedPlace : mServices.getAlertDefinitions(mUserId, "RESTRICTED_PLACE", "restrictedPlaceList")) {

						if(AlertsUtil.calcDistance(mLatitude, mLongitude, aRestrictedPlace.latitude, aRestrictedPlace.longitude) <= distanceInMiles){
							aCubsCurrentLocation = aRestrictedPlace.name;
							mSafeRestrictedPlaceFound = true;
						}	
					}
				}
				
				//No safe / Restricted place found, Do a reverse geocoding API call
				if(aCubsCurrentLocation.length() == 0){
					// Called only when the cub is within 100 m of no safe or restricted place.
					JSONObject aLocationJson =  LocationUtil.getLocationJsonUsingMapsApi(mLatitude, mLongitude , getApplicationContext());
					if(aLocationJson != null){
						aCubsCurrentLocation = LocationUtil.getAddressForLocation(aLocationJson);
					}else{
						// A null response shows the failure text, which is then also stored as
						// mCurrentAddress.
						aCubsCurrentLocation = getString(R.string.failed_to_lookup_address);
					}
				}
			} catch (NullPointerException e) {
				// Both failure paths return the failure text instead of an address, so the text
				// view never keeps the placeholder.
				aCubsCurrentLocation = getString(R.string.failed_to_lookup_address);
				EasyTracker.getTracker().trackException(e.getMessage(), false);
				Logger.e("NullPointerException occurred while setting cubs current location", e);	
			}

			catch (MbServices.MamaBearServicesError e) {
				aCubsCurrentLocation = getString(R.string.failed_to_lookup_address);
				EasyTracker.getTracker().trackException(e.getMessage(), false);
				Logger.e("MamaBearServicesError occurred while fetching Safe Places",e);
			}

			//Return the Safe Place / Restricted place / reverse geocoded address
			return aCubsCurrentLocation;
		}
		
		/* 
		 * Gets the information from the task and updates the UI.
		 * 
		 */
		@Override
		protected void onPostExecute(String newAddress){

			//Get the address text view
			TextView addressTextView = mAddress.get();
			// mCurrentAddress is set only while the view is still alive; otherwise it stays null
			// and Name This Place receives a null address.
			if( addressTextView != null ){
				//Update the address to be displayed in the text area
				addressTextView.setText(newAddress);
				//Store current address locally (to be passed when the user wants to register a new Safe Place to be used in the name this place screen)
				mCurrentAddress = newAddress;
			}
			
			//Get the name this place button
			Button nameThisPlaceButton = mNameThisPlaceButton.get();
			//Disable the name this place button if a safe or restricted place was found
			if(nameThisPlaceButton != null  && mSafeRestrictedPlaceFound) {
				// Runs after the guardian check in onCreate, so the button also gets disabled when
				// a matching safe or restricted place was found.
				disableNameThisPlaceButton(nameThisPlaceButton);
			}
		}

	}

}
