/*
 * Shows the last reported positions of family members on a Google map, along with a panel of saved
 * guardians whose phone is missing from those reports. On each resume, a worker thread fetches
 * location details from MbServices. processUnconnectedGuardians compares them with the guardian
 * list in shared preferences, and displayPositionOnMap posts one marker and accuracy circle per
 * member to the UI thread and starts a CubDetailBackgroundTask that names the place. Those tasks
 * fill addressMap, which the marker info window reads on a tap, and itsProgressBarHandler
 * repositions the camera from itsLocationList after each member. The map must have been looked up
 * and set up by initView or onViewCreated before a refresh draws on it.
 */
package com.mimevo.mamabear.view.cub.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.Networking.Types.AlertDefinition;
import com.mimevo.mamabear.Networking.Types.LocationDetails;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.AlertsUtil;
import com.mimevo.mamabear.util.CubColor;
import com.mimevo.mamabear.util.DateUtil;
import com.mimevo.mamabear.util.ImageUtil;
import com.mimevo.mamabear.util.LocationUtil;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.Util;
import com.mimevo.mamabear.view.cub.CubMainActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMarkerClickListener so that setUpMap can register the fragment itself for marker
 * taps.
 */
public class CubMapFragment extends BaseFragment implements GoogleMap.OnMarkerClickListener {
	private GoogleMap cubMap;
	private Util aUtil;
	/**
	 * Name and phone of the guardian last picked in the unconnected panel, set by
	 * processUnconnectedGuardian and read later by the dialog's send listener, which is a shared
	 * field and has no other way to get them.
	 */
	private String mUnconnectedName;
	private String mUnconnectedPhone;
	private MamaBearUtil itsMamaBearUtil;
	private SharedPreferences aSharedSettings;
	private MbServices services;
	/**
	 * Overwritten each time an info window is built, so it holds the id for the phone of the last
	 * marker shown.
	 */
	private int user_id;
	/**
	 * Place name or address per member phone, written by CubDetailBackgroundTask on background
	 * threads and read on the UI thread by the info window, hence the synchronized wrapper; a key
	 * is absent until that member's task has stored something.
	 */
	private Map<String, String> addressMap = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Both are replaced at the start of each displayPositionOnMap call and hold that refresh's
	 * positions in the service's order; the handler reads them to choose the camera.
	 */
	private LatLngBounds.Builder itsLocationBuilder;
	private ArrayList<LatLng> itsLocationList;

	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity theActivity) {
		super.onAttach(theActivity);
	}

	@Override
	public View onCreateView(LayoutInflater theInflater, ViewGroup theContainer, Bundle theSavedInstanceState) {
		// Inflate the layout for this fragment

		if(view!=null){
			// A view kept from an earlier creation may still be attached to its old parent;
			// detaching it first lets it be returned again if the inflation below fails.
			ViewGroup parent = (ViewGroup)view.getParent();
			if(parent!=null)
				parent.removeView(view);
		}
		
		try{
			// attachToRoot is false because the fragment framework adds the returned view to the
			// container itself; on InflateException, view keeps whatever value it had before.
			view = getActivity().getLayoutInflater().inflate(R.layout.fragment_cub_map, theContainer, false);
		}catch(InflateException e){
			//do nothing
		}
		// Mode 0 is private mode; the guardian list read in processUnconnectedGuardians comes from
		// these settings.
		aSharedSettings = getActivity().getSharedPreferences("MamaBearPreferences", 0);
		aUtil = new Util(getActivity());
		
		this.services = new MbServices(getActivity());
		return view;
	}

	@Override
	public void onActivityCreated(Bundle theSavedInstanceState) {
		super.onActivityCreated(theSavedInstanceState);
		// Looks the map up only if onViewCreated, which runs earlier in the lifecycle, did not
		// already get one.
		initView();
		menuCallback.onDisplaySendButton(false);
	}

	private void initView() {

		itsMamaBearUtil = new MamaBearUtil(getActivity());

		// The map fragment is found by layout id through the activity-wide fragment manager; if
		// getMap gives null, setup is skipped and cubMap stays null for a later attempt.
		if (this.cubMap == null) {

			this.cubMap = ((SupportMapFragment) CubMainActivity.fragmentManager.findFragmentById(R.id.cubMap)).getMap();
			if (this.cubMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		this.cubMap.getUiSettings().setAllGesturesEnabled(true);
		this.cubMap.getUiSettings().setZoomControlsEnabled(false);
		this.cubMap.getUiSettings().setMyLocationButtonEnabled(true);
		this.cubMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		this.cubMap.setOnMarkerClickListener(this);
		// Clearing removes markers and circles from any earlier display, so a reused map starts
		// empty.
		this.cubMap.clear();
		
		this.cubMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			// Returning null makes the map keep its default window frame and ask getInfoContents
			// for the inner content.
			@Override
			public View getInfoWindow(Marker marker) {

				return null;
			}

			@Override
			public View getInfoContents(Marker marker) {

				View v = getActivity().getLayoutInflater().inflate(R.layout.cub_map_details, null);
				// displayMarkersOnMap stores the member's phone as the snippet and the report time
				// as the title, so both are read back from the marker here.
				String aCubPhone = marker.getSnippet();
				String aTimeString = marker.getTitle();
				LatLng aLatLng = marker.getPosition();
				double aLatitude = aLatLng.latitude;
				double aLongitude = aLatLng.longitude;
				// user_id is a field, so each info window overwrites it with the id for this
				// marker's phone.
				user_id = itsMamaBearUtil.getUserId(aCubPhone);
				LinearLayout buttonLinearLayout = (LinearLayout) v.findViewById(R.id.buttonLinearLayout);
				ImageView mImageView = (ImageView) v.findViewById(R.id.ivCubImage);
				TextView cubName = (TextView) v.findViewById(R.id.tvCubName);
				TextView lastLocation = (TextView) v.findViewById(R.id.tvLastLocationAdress);
				TextView arrivedTime = (TextView) v.findViewById(R.id.tvArrivedTime);
				buttonLinearLayout.setVisibility(View.GONE);
				cubName.setText(itsMamaBearUtil.getUserName(user_id));
				Log.e("PHONE: ", aCubPhone);
				mImageView.setImageBitmap(ImageUtil.getRoundedCornerBitmap(itsMamaBearUtil.getImage(aCubPhone)));
				// Null until the CubDetailBackgroundTask for this phone has stored a result; the
				// address text then keeps its layout default.
				String aLocationName = addressMap.get(aCubPhone);
				if (aLocationName != null) {
					lastLocation.setText(aLocationName);
				}

				// The title must follow the YYYY_MM_DD_HH_MM_SS pattern to parse; the date is then
				// shown as a relative age.
				Date aDate = DateUtil.getDate(DateUtil.YYYY_MM_DD_HH_MM_SS, aTimeString);
				arrivedTime.setText(DateUtil.convertDateToAge(getActivity(), aDate));


				return v;
			}
		});

	}

	private void getLocationOntheMap() {
		Util aUtil = new Util(getActivity());
		if (aUtil.isInternetConnected()) {
			// services.getLocations is a network call, so the whole refresh runs on a new thread,
			// and the display methods post their view work back to the UI thread.
			Thread aThread = new Thread(new Runnable() {

				public void run() {
					getLocation();
				}
			});
			aThread.start();
		} else {
			ToastMsgUtil.showMessage("Please check your internet connection", getActivity());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// A map kept from before is set up again, which clears it and re-registers the listeners;
		// otherwise it is looked up fresh.
		if (this.cubMap != null) {
			setUpMap();
		}

		if (this.cubMap == null) {

			this.cubMap = ((SupportMapFragment) CubMainActivity.fragmentManager.findFragmentById(R.id.cubMap)).getMap();
			if (this.cubMap != null) {
				setUpMap();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (this.cubMap != null) {
			// Removing the nested map fragment and dropping the reference makes the next view
			// creation look up a new map; commitAllowingStateLoss lets the removal go through even
			// after state was saved.
			CubMainActivity.fragmentManager.beginTransaction().remove(CubMainActivity.fragmentManager.findFragmentById(R.id.cubMap)).commitAllowingStateLoss();
			this.cubMap = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The refresh draws every marker again, so those of the last refresh go first.
		if (this.cubMap != null) {
			this.cubMap.clear();
		}
		// Starts a fresh fetch on every resume, including the first.
		getLocationOntheMap();
	}

	/**
	 * Works out a display name for one member's position: a safe place within range, else a
	 * restricted place within range, else a geocoded street address. The result reaches the screen
	 * only through addressMap under the member's phone.
	 */
	private class CubDetailBackgroundTask extends AsyncTask<Integer, Void, String> {
		private double mLatitude, mLongitude;
		int mUserId;
		boolean mSafeRestrictedPlaceFound = false;
		String mPhone;
		
		public CubDetailBackgroundTask(int theCubUserId, double theLatitude, double theLongitude, String thePhone) {
			mLatitude = theLatitude;
			mLongitude = theLongitude;
			mUserId = theCubUserId;
			mPhone = thePhone;
		}

		@Override
		protected String doInBackground(Integer... params) {
			String aCubsCurrentLocation;
			try {
				// 100 meters expressed in miles
				double aMilRange = 0.0621371;
				aCubsCurrentLocation = "";
				//Iterate over Cub's Safe Places
				ArrayList<AlertDefinition> mSafePlaces = services.getAlertDefinitions(mUserId, "SAFE_PLACE", "safePlaceList");
				for (AlertDefinition safePlace : mSafePlaces){
					// The loop does not stop at the first hit, so when several safe places lie
					// within range, the last one in the list supplies the name.
					double cubToSafePlaceDistance = AlertsUtil.calcDistance(mLatitude, mLongitude, safePlace.latitude, safePlace.longitude);
					if (cubToSafePlaceDistance <= aMilRange) {
						aCubsCurrentLocation = safePlace.name;
						mSafeRestrictedPlaceFound = true;
					}
				}

				// Restricted places are fetched only when no safe place matched; a matched place
				// whose name is empty also counts as no match here.
				if (aCubsCurrentLocation.length() == 0) {
					//Iterate over Restricted Places only if a nearby Safe Place wasn't found
					//Check if we are within a Restricted Place
					ArrayList<AlertDefinition> mRestrictedPlaces = services.getAlertDefinitions(mUserId, "RESTRICTED_PLACE", "restrictedPlaceList");
					for (AlertDefinition restrictedPlace : mRestrictedPlaces){
						double cubToRestrictedPlaceDistance = AlertsUtil.calcDistance(mLatitude, mLongitude, restrictedPlace.latitude, restrictedPlace.longitude);
						if (cubToRestrictedPlaceDistance <= aMilRange) {
							aCubsCurrentLocation = restrictedPlace.name;
							mSafeRestrictedPlaceFound = true;
						}
					}
				}
				
				// Example: a position 500 meters from every safe and restricted place reaches this
				// step and is named by its street address.
				if (aCubsCurrentLocation.length() == 0) {
					//Look up our current address
					JSONObject aCurrentLocationJson = LocationUtil.getLocationJsonUsingMapsApi(mLatitude, mLongitude, getActivity().getApplicationContext());
					if (aCurrentLocationJson != null) {
						aCubsCurrentLocation = LocationUtil.getAddressForLocation(aCurrentLocationJson);
					}
					else
					{
						// When the maps lookup gives no JSON, the failure text is stored as the
						// name, so the info window shows it.
						aCubsCurrentLocation = getString(R.string.failed_to_lookup_address);					
					}
				}
				addressMap.put(mPhone, aCubsCurrentLocation);
			}
			catch (NullPointerException theNullPointerException) {
				// On a NullPointerException nothing is stored, so the info window shows no address
				// for this phone; a services error stores the failure text instead.
				aCubsCurrentLocation = "";
				Logger.e("NullPointerException occurred while setting cubs current location", theNullPointerException);
			} catch (MbServices.MamaBearServicesError e) {
				aCubsCurrentLocation = getString(R.string.failed_to_lookup_address);
				
				//There was a failure performing a safe/restricted places lookup for the current cub
				Logger.e("MamaBearServicesError occurred while fetching Safe Places", e);
				addressMap.put(mPhone, aCubsCurrentLocation);
			}

			return aCubsCurrentLocation;
		}

		@Override
		protected void onPostExecute(String theResultLocation) {
			Logger.d("onPostExecute");
		}
	}

	
	/**
	 * The phone goes into the snippet and the time string into the title, so getInfoContents can
	 * rebuild the details from the marker alone.
	 */
	private void displayMarkersOnMap(final CubColor theCubsColor, final String theCubsPhone, final Bitmap theCubsPointerImage, final double theLattitude,
			final double theLongitude, final double theAccuracyVal, final String date) {

		// Markers and circles are added on the UI thread, because this method is reached from the
		// worker thread. Once the user has left, there is no activity and nothing to draw.
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {

					LatLng aCubsLocation = new LatLng(theLattitude, theLongitude);
					Marker marker = cubMap.addMarker(new MarkerOptions().position(aCubsLocation).icon(BitmapDescriptorFactory.fromBitmap(theCubsPointerImage))
							.snippet(theCubsPhone).title(date));
					marker.hideInfoWindow();

					// The circle shows the report's accuracy, e.g. an accuracy of 30 draws a
					// circle 30 meters in radius around the marker.
					CircleOptions circleOptions = new CircleOptions().center(aCubsLocation).radius(theAccuracyVal)
							// In meters
							.strokeColor(Color.BLUE).strokeWidth(1).fillColor(0x110000ff);

					cubMap.addCircle(circleOptions);
				}

			});
	}

	/**
	 * Reached from the worker thread; rebuilds the guardian panel on the UI thread with one
	 * tappable row per phone number and makes the panel and its backdrop visible.
	 */
	private void displayUnconnectedGuardians(ArrayList<String> theUnconnectedGuardianNumbers)
	{		
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			public void run() {
				
				LayoutInflater inflater = activity.getLayoutInflater();
				LinearLayout alphaBackground = (LinearLayout) activity.findViewById(R.id.alphaBackgroundLayout);
				LinearLayout unconnectedGuardianContainer = (LinearLayout) activity.findViewById(R.id.unconnectedParentContainer);
				// Removing old rows first keeps repeated refreshes from stacking duplicate rows.
				unconnectedGuardianContainer.removeAllViews();
				alphaBackground.setVisibility(View.VISIBLE);
				unconnectedGuardianContainer.setVisibility(View.VISIBLE);
				for (String thePhoneNumber : theUnconnectedGuardianNumbers) {
					//Lookup our guardian id and profile image
					int aGuardianId = itsMamaBearUtil.getUserId(thePhoneNumber);
					Bitmap aGuardianProfilePic = itsMamaBearUtil.getImage(thePhoneNumber);
					String aGuardianName = itsMamaBearUtil.getUserName(aGuardianId);
					
					
					// Copied into final locals so the row's click listener can capture them.
					final String phoneNumber = thePhoneNumber;
					final String guardian = aGuardianName;
					
					//Setup our layout and add it to a LinearLayout
					View childView = inflater.inflate(R.layout.unconnected_parent, unconnectedGuardianContainer, false);
					ImageView guardianImage = (ImageView)childView.findViewById(R.id.avatar);
					guardianImage.setImageBitmap(ImageUtil.getRoundedCornerBitmap(aGuardianProfilePic));
					TextView guardianText = (TextView)childView.findViewById(R.id.guardianName);
					guardianText.setText(guardian);
					
					//Set a on-click listener for our view which will notify the requesting guardian
					childView.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v){
							processUnconnectedGuardian(phoneNumber, guardian);
						}
					});
					
					//Add the view to our guardian container
					unconnectedGuardianContainer.addView(childView);
				}
			}

		});
	}

	/**
	 * Shows a confirmation dialog naming the guardian; its positive button opens a text message to
	 * that guardian.
	 */
	private void processUnconnectedGuardian(String theRequesterPhoneNumber, String theRequesterName)
	{
		String aDialogBody = getString(R.string.unconnected_guardian_dialog_body);
		// The NAME placeholder in the resource is replaced by the guardian's name; the message
		// body gets the same treatment when sent.
		aDialogBody = aDialogBody.replace("NAME", theRequesterName);
		
		// Kept in fields because the positive button's listener is built once with the fragment
		// and reads them only when pressed.
		mUnconnectedName = theRequesterName;
		mUnconnectedPhone = theRequesterPhoneNumber;
		
		AlertDialog.Builder aBuilder = new AlertDialog.Builder(getActivity());

		//Create the dialog with its title, message and positive/negative buttons
		aBuilder.setTitle(getString(R.string.unconnected_guardian_dialog_header))
	       .setMessage(aDialogBody)
		   .setCancelable(true)
		   .setPositiveButton(getString(R.string.unconnected_guardian_dialog_yes), sendGuardianTextMessageOnClickListener)			   
		   .setNegativeButton(getString(R.string.unconnected_guardian_dialog_no), cancelUnconnectedGuardianDialogOnClickListener);
		final AlertDialog aDialog = aBuilder.create();		
		aDialog.show();		
	}

	/**
	 * The mms-sms type with the address and sms_body extras opens a messaging screen with the
	 * guardian's number and a prefilled text.
	 */
	private DialogInterface.OnClickListener sendGuardianTextMessageOnClickListener = new DialogInterface.OnClickListener() {		
	    public void onClick(final DialogInterface theDialog, final int theId) {
	    	Logger.d("Button pressed to text guardian to share location");	
	    	
	    	FlurryAgent.logEvent("Text Guardian to Share Location");

	    	Intent intent = new Intent(Intent.ACTION_VIEW);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	intent.putExtra("sms_body", getString(R.string.unconnected_guardian_dialog_message).replace("NAME", mUnconnectedName));
	    	intent.putExtra("address", mUnconnectedPhone);
	    	intent.setType("vnd.android-dir/mms-sms");
	    	startActivity(intent);
	    }
	};
	
	private DialogInterface.OnClickListener cancelUnconnectedGuardianDialogOnClickListener = new DialogInterface.OnClickListener() {
		public void onClick(final DialogInterface dialog, int id) {
			dialog.dismiss();
		}
	};

	public void sendMessage() {

	}

	public void closeKeyBoard() {

	}

	/**
	 * Returning true consumes the tap, so the map neither moves the camera nor opens the window by
	 * itself; the window is opened here instead.
	 */
	@Override
	public boolean onMarkerClick(Marker theMarker) {
		theMarker.showInfoWindow();
		return true;
	}

	public void refreshNewsFeed() {

	}

	public void backButtonPressed() {
	}
	
	/**
	 * Runs on the worker thread from getLocationOntheMap; returns false only when the service call
	 * fails, in which case neither the panel nor the markers are updated.
	 */
	public boolean getLocation() {
		boolean success = true;
		try {
			//Get our list of connected location details for the guardian
			ArrayList<LocationDetails> currentLocations = services.getLocations();
			
			// The same list feeds both steps: a guardian phone found in it counts as connected.
			processUnconnectedGuardians(currentLocations);
			
			displayPositionOnMap(currentLocations);
			
		} catch (MbServices.MamaBearServicesError theError) {
			Logger.e("Failed to retrieve locations for family members", theError);
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Shows the saved guardians whose phone has no entry in the fetched locations, or hides the
	 * panel when none remain.
	 */
	private void processUnconnectedGuardians(ArrayList<LocationDetails> theConnectedLocation)
	{
		ArrayList<String> aGuardianNumberList = new ArrayList<String>();
		try
		{
			String aGuardians = aSharedSettings.getString("guardianArray", "[]");			
			JSONArray aJsonArray = new JSONArray(aGuardians);
			for (int i = 0; i < aJsonArray.length(); i++) {
				JSONObject guardian = aJsonArray.getJSONObject(i);
				// A guardian without a phone field is added as an empty string.
				String aGuardianPhone = guardian.optString("guardianPhoneNumber","");
				aGuardianNumberList.add(aGuardianPhone);
			}
			
			for (LocationDetails aConnectedLocation : theConnectedLocation)
			{
				// Only the first matching entry is removed per location, e.g. saved guardians A,
				// B, C with locations for A and C leave only B for the panel.
				int idx = aGuardianNumberList.indexOf(aConnectedLocation.phoneNumber);
				if (idx >= 0)
				{
					aGuardianNumberList.remove(idx);
				}
			}
			
			if (aGuardianNumberList.size() > 0)
			{
				displayUnconnectedGuardians(aGuardianNumberList);
			}
			else
			{
				// Once the user has left, there is no activity and nothing to hide.
				final Activity activity = getActivity();
				if (activity != null) activity.runOnUiThread(new Runnable() {
					public void run() {
				LinearLayout unconnectedGuardianContainer = (LinearLayout) activity.findViewById(R.id.unconnectedParentContainer);
				LinearLayout alphaBackground = (LinearLayout) activity.findViewById(R.id.alphaBackgroundLayout);
				unconnectedGuardianContainer.setVisibility(View.GONE);
				alphaBackground.setVisibility(View.GONE);
					}
				});
			}
			
		}
		catch (JSONException theJsonException)
		{					
			//Notify the error
			Logger.e("Received exception attempting to process guaridan array", theJsonException);
		}
	}

	/**
	 * For each member, starts the place lookup, builds a marker icon from the profile image,
	 * records the position for the camera and posts the marker.
	 */
	private void displayPositionOnMap(ArrayList<LocationDetails> theCurrentLocations)
	{
		itsLocationList = new ArrayList<LatLng>();
		itsLocationBuilder = new LatLngBounds.Builder();
		
		for (LocationDetails aCubDetail : theCurrentLocations) {
			try {				
				//Lookup our cub's id and start the background task to process current location info
				String aCubPhone = aCubDetail.phoneNumber;				
				int aCubsUserId = itsMamaBearUtil.getCubUserId(aCubPhone);
				CubDetailBackgroundTask cubDetailBackgroundTask = new CubDetailBackgroundTask(aCubsUserId, aCubDetail.latitude, aCubDetail.longitude, aCubPhone);
				// The task runs alongside the drawing below; its name reaches the info window only
				// through addressMap.
				cubDetailBackgroundTask.execute(1);
				
				//All cub icons use the same color
				final CubColor aCubColor = CubColor.ORANGE;
				
				//Create our marker and follow with retrieving profile image				
				final Bitmap aCubsPointerImage = aUtil.createMarkerBasedOnColorAndBitmap(aCubColor, 
						ImageUtil.getRoundedCornerBitmap(itsMamaBearUtil.getImage(aCubPhone)));
				
				LatLng aCubsCurrentLocationLatLong = new LatLng(aCubDetail.latitude, aCubDetail.longitude);
				// Each position goes into both the bounds builder and the ordered list that the
				// handler checks.
				itsLocationBuilder.include(aCubsCurrentLocationLatLong);
				itsLocationList.add(aCubsCurrentLocationLatLong);
				displayMarkersOnMap(aCubColor, aCubPhone, aCubsPointerImage, aCubDetail.latitude, aCubDetail.longitude, aCubDetail.accuracy, aCubDetail.timeString);
				
			} catch (Exception e) {
				// A failure for one member is tracked and logged, and the loop moves on to the
				// next member.
				EasyTracker.getTracker().trackException(e.getMessage(),false);
				Logger.e("Exception occurred while getting cubs current location in Mama HOme view", e);
			} finally {
				// Sent once per member, whether or not that member succeeded, so the camera is
				// recomputed after each one with the positions gathered so far.
				itsProgressBarHandler.sendEmptyMessage(1);
			}
		}
	}	

	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that creates the fragment, which lets the worker thread move the camera through it.
	 */
	private Handler itsProgressBarHandler = new Handler() {
		public void handleMessage(Message theMessage) {
			int aMessageInfo = theMessage.what;
			try{
			// Other message codes are ignored, and an empty list leaves the camera alone because
			// neither branch then moves it.
			if (aMessageInfo == 1 && itsLocationList != null) {

				// A single position is shown at zoom level 17.
				if (itsLocationList.size() == 1) {
					cubMap.moveCamera(CameraUpdateFactory.newLatLngZoom(itsLocationList.get(0), 17.0f));
				} else {
					// Consecutive positions are compared in list order; the first pair more than
					// 100 meters apart switches to a view fitting all positions with 13 pixels of
					// padding. If the walk reaches the last position without such a pair, the
					// camera zooms on the first one. Example: A–B 40 m and B–C 250 m fits all
					// three; A–B 40 m and B–C 60 m zooms on A.
					for (int aCounter = 0; aCounter < itsLocationList.size(); aCounter++) {
						if (aCounter + 1 < itsLocationList.size()) {
							LatLng aLocationPoint1 = itsLocationList.get(aCounter);
							LatLng aLocationPoint2 = itsLocationList.get(aCounter + 1);

							double aDistanceInMeters = LocationUtil.getDistance(aLocationPoint1, aLocationPoint2);

							if (aDistanceInMeters > 100) {
								cubMap.moveCamera(CameraUpdateFactory.newLatLngBounds(itsLocationBuilder.build(), 13));
								break;
							}
						} else {
							cubMap.moveCamera(CameraUpdateFactory.newLatLngZoom(itsLocationList.get(0), 17.0f));
							break;
						}
					}
				}
			}
			}catch(IllegalStateException theIllegalStateException){
				// The bounds update can throw IllegalStateException before the map is laid out;
				// the error is tracked and the camera is left as it was.
				EasyTracker.getTracker().trackException(theIllegalStateException.getMessage(),false);
				Logger.e("Exception occurred while zooming map in Map Home View", theIllegalStateException);
			}
		}
	};
}
