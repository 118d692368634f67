/*
 * Runs the screen for creating or editing one safe place: a named address, a geofence circle of
 * adjustable radius, arrival and departure alert flags, and the set of cubs the place applies to.
 * onCreate reads all starting values from the launching intent, then builds the controls, the map
 * and one checkable row per cub. The radius slider, the address field and a long-press on the map
 * each move or resize the current circle, redraw the other saved places and warn when circles
 * overlap. The activity is its own Runnable: the same run() body handles name checks, address
 * geocoding and saving, chosen by two focus-out flags. Background work reports back through
 * Handlers that dismiss the progress dialog, show a toast, confirm a geocoded address or close the
 * screen.
 */
package com.mimevo.mamabear.view.mama.settings.locationAlerts;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.BaseFragmentActivity;
import com.mimevo.mamabear.MBScrollView;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.Networking.Types.AlertDefinition;
import com.mimevo.mamabear.Networking.Types.AlertDefinitions;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.CubColor;
import com.mimevo.mamabear.util.GoogleLocation;
import com.mimevo.mamabear.util.ImageUtil;
import com.mimevo.mamabear.util.LocationUtil;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.Util;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class SafePlaceAlertAssignments extends BaseFragmentActivity implements GoogleMap.OnMarkerClickListener, Runnable{
	
	private TextView txtDelete;
	private TextView txtSave;
	private TextView txtDistance;
	private RelativeLayout btnDelete;
	private RelativeLayout btnSave;
	private SeekBar sliderGeoFenceRadius;
	private EditText safePlaceNameEditText;
	private EditText safePlaceAddressEditText;
	private CheckBox arrivalCheckBox;
	private CheckBox departureCheckBox;

	private TextView applyToHeaderTextView;
	private LinearLayout applyToCub;
	/**
	 * Keys and values are both cub user ids; the map arrives from the intent, the apply-to rows
	 * add and remove entries, and saving sends the alert to every key.
	 */
	private HashMap<Integer, Integer> itsSelectedCubMap;

	private MamaBearUtil itsMamaBearUtil;
	private Boolean isFromCubView;
	private Boolean isNew;
	/**
	 * The cub that owns the edited assignment. The save sends the existing assignment id only to
	 * this cub, and deletion uses it.
	 */
	private int cubUserId; 
	/**
	 * Centre of the circle being edited. It changes on a long-press or an accepted address, while
	 * the mOld pair keeps the opening position.
	 */
	private Double mLatitude;
	private Double mLongitude;
	/**
	 * Opening position, so setupNonCurrentSafePlacesOnMap can recognise the edited place in
	 * mSafePlaces and leave it out of the other-places overlay.
	 */
	private Double mOldLatitude;
	private Double mOldLongitude;
	/**
	 * Radius in metres; the slider sets it to progress + GEO_FENCE_RADIUS_MINIMUM.
	 */
	private Double mGeoFenceRadius;
	/**
	 * One CircleOptions object shared by every redraw; refreshMapView re-centres and resizes it
	 * before adding it again.
	 */
	private CircleOptions mSafePlacePerimeterCircle;
	private int mSelectedCubUserId;
	private HashMap<Integer, Integer> itsSelectedGuardianMap;
	private MapFragment mMapFragment;
	private GoogleMap mMapView;
	/**
	 * Slider progress 0 means a 100 m radius, so a 350 m radius sits at progress 250.
	 */
	final double GEO_FENCE_RADIUS_MINIMUM = 100;
	final int METERS_IN_MILE = 1609;
	final int ZOOM_LEVEL_AMERICA_FIT = 3;
	final int MAP_ANIMATION_DURATION = 2000;
	final int MAP_TILT_ORIGINAL = 30;
	final int MAP_TILT_FINAL = 10;

	private MBScrollView mScrollView;
	/**
	 * Limits the overlap dialog to one on screen at a time. Its OK button clears the flag again.
	 */
	private boolean mOverlapDialogShown = false;
	
	private String itsSelectedCubPhone; 
	private HashMap<String, Bitmap> itsCubPhoneImageMap;
	private Bitmap itsCubBitmapImage;
	private ProgressDialog itsProgressDialog;
	private Intent itsIntent;
	private GoogleLocation itsLocation = null;
	/**
	 * These two flags pick the branch run() takes; while both are false, run() saves.
	 */
	private boolean isSafePlaceAddressFocusOut = false;
	private boolean isSafePlaceNameFocusOut = false;
	private String mSafePlacePlaceNameVal = "";
	private String mSafePlacePlaceAddressVal = "";
	/**
	 * Sent as alert.id for the owning cub only; the other selected cubs get 0.
	 */
	private int mUserAlertAssignmentId = 0;
	/**
	 * Alert flags where 1 means the matching checkbox is checked.
	 */
	private int mArrivalAlertStatus = 0;
	private int mDepartureAlertStatus = 0;
	/**
	 * Circles of the other places now drawn. refreshMapView empties the list and
	 * setupNonCurrentSafePlacesOnMap refills it; the overlap check reads it.
	 */
	private ArrayList<CircleOptions> mCircleOverlaysOnMap = new ArrayList<CircleOptions>();
	private ArrayList<AlertDefinition> mSafePlaces;
	private String selectedCubName;
	/**
	 * Posted when a save finishes: it leaves the screen first, then dismisses the progress dialog.
	 */
	private Handler itssafePlacePlaceAlertsHandler = new Handler() {        
		public void handleMessage(Message theMessage) {
			finishActivity();

			itsProgressBarHandler.sendEmptyMessage(1);
		}
	};
	
	/**
	 * Posted from run() after a successful geocode, so the confirmation dialog for itsLocation is
	 * built on the main thread.
	 */
	private Handler itssafePlacePlaceAddressHandler = new Handler() {        
		public void handleMessage(Message theMessage) {
			if (theMessage.what == 1){
				showLocationDialog(itsLocation);
			}
		}
	};
	
	/**
	 * Only message 1 dismisses, and only once a progress dialog exists, so early messages are
	 * ignored.
	 */
	private Handler itsProgressBarHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(itsProgressDialog != null){
				if(msg.what==1)
					itsProgressDialog.dismiss();
			}
		}
};

/**
 * Shows the message text in obj as the custom top toast; a message without obj shows nothing.
 */
private Handler itsToastHandler = new Handler() {
		public void handleMessage(Message theMessage) {
			if (theMessage.obj != null){
				displayErrorMessage(theMessage.obj.toString());
			}
		}
};
		
	@TargetApi(9)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		itsMamaBearUtil = new MamaBearUtil(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.settings_location_safe_place_alert_assignment_temp);
		EasyTracker.getInstance().setContext(this);
		itsIntent = getIntent();
		isFromCubView = itsIntent.getBooleanExtra("isFromCubView", false);
		
		// The launching screen must supply these extras; the Integer casts unbox, so a missing one
		// throws here.
		mUserAlertAssignmentId = (Integer)itsIntent.getSerializableExtra("userAlertAssignmentId");
		mSelectedCubUserId = (Integer)itsIntent.getSerializableExtra("selectedCubUserId");
		mSafePlacePlaceNameVal = (String)itsIntent.getSerializableExtra("safePlaceNameVal");
		mSafePlacePlaceAddressVal = (String)itsIntent.getSerializableExtra("safePlaceAddressVal");
		itsSelectedCubMap = (HashMap<Integer, Integer>)itsIntent.getSerializableExtra("selectedCubs");
		itsSelectedGuardianMap = (HashMap<Integer, Integer>)itsIntent.getSerializableExtra("selectedGuardians");
		itsSelectedCubPhone = (String)itsIntent.getSerializableExtra("selectedCubPhoneNumber");
		selectedCubName = (String)itsIntent.getSerializableExtra("selectedCubName");

		
		// Coordinates and radius arrive as strings and are parsed below. The opening position is
		// copied so the edited place can still be found after the user moves it.
		isNew = (Boolean) itsIntent.getSerializableExtra("isNew");
		String perimeterRadius = (String)itsIntent.getSerializableExtra("safePlaceGeoFenceRadiusInMeters");
		String lat = (String)itsIntent.getSerializableExtra("safePlaceLatitude");
		String lng = (String)itsIntent.getSerializableExtra("safePlaceLongitude");
		AlertDefinitions safePlacesWrapper = (AlertDefinitions)itsIntent.getSerializableExtra("safePlaceList");		
		mSafePlaces = safePlacesWrapper.getAlertDefinitions();		
		mLatitude = Double.valueOf(lat);
		mLongitude = Double.valueOf(lng);
		mOldLatitude = mLatitude;
		mOldLongitude = mLongitude;		
		// An existing place starts at its saved position, so it saves without a new lookup.
		if (!isNew) {
			itsLocation = new GoogleLocation();
			itsLocation.setLat(lat);
			itsLocation.setLng(lng);
		}
		// Parsed before setupUI, which sets the slider and its label from this value.
		mGeoFenceRadius = Double.valueOf(perimeterRadius);
		Crashlytics.log("(1) Radius = " + mGeoFenceRadius);
		mMapFragment = ((MapFragment)getFragmentManager().findFragmentById(R.id.mvSafePlaces));				
		// A new place starts with both alerts on. An existing one takes its flags from the extras,
		// where 1 means on.
		if(isNew){
			cubUserId =  (Integer)itsIntent.getSerializableExtra("cubUserId");
			mArrivalAlertStatus = 1;
			mDepartureAlertStatus = 1;
		}else{
			cubUserId =  (Integer)itsIntent.getSerializableExtra("cubUserId");
			mArrivalAlertStatus = (Integer)itsIntent.getSerializableExtra("isArrivalAlert");
			mDepartureAlertStatus = (Integer)itsIntent.getSerializableExtra("isDepartureAlert");
		}
		// The order matters. setupUI needs mMapFragment from above and creates applyToCub and the
		// edit texts that the last two calls fill. setupMap needs the parsed position and radius.
		setupUI();
		setupMap();
		setStylingForTextViews();

		loadCubAndGuardianDetails(this,  applyToCub, itsSelectedCubMap, mSelectedCubUserId );
		loadValues();
	}

	/**
	 * Builds the apply-to list in two passes over the same cub array. The first pass adds only the
	 * row for cubID, pre-checked and added to selectedMap. The second adds every other cub
	 * unchecked. For cubs A (id 5) and B (id 7) with cubID 7, B comes first and checked, the map
	 * holds {7=7}, and A follows unchecked.
	 */
	protected void loadCubAndGuardianDetails(BaseFragmentActivity activity, LinearLayout applyLayout, final HashMap<Integer, Integer> selectedMap, int cubID){
		MamaBearUtil mamaBearUtil = new MamaBearUtil(activity);
		JSONArray cubArray = mamaBearUtil.getCubArray();
		HashMap<String, Bitmap> cubPhoneImageMap = mamaBearUtil.getCubPhoneImageMap("ALL");
		try {
			//Showing selected cubs first in the list
			for (int i = 0; i < cubArray.length(); i++){
				final String aCubName = cubArray.getJSONObject(i).getString("cubName");
				final int aCubUserId = cubArray.getJSONObject(i).getInt("cubUserId");
				final String aCubPhone = cubArray.getJSONObject(i).getString("cubPhoneNumber");
				if(aCubUserId == cubID){
					LayoutInflater inflater = getLayoutInflater();
					View contentsView = inflater.inflate(R.layout.apply_to_item, null);
					ImageView applyToImageView = (ImageView) contentsView.findViewById(R.id.applyToImageView);
					TextView applyToTextView = (TextView) contentsView.findViewById(R.id.applyToTextView);
					final CheckBox applyToCheckBox = (CheckBox) contentsView.findViewById(R.id.applyToCheckBox);
					final Bitmap aCubImageBitmap = cubPhoneImageMap.get(aCubPhone);
					// The cub photo is drawn with a border in the cub's own colour, looked up from
					// the cub's phone number.
					Drawable itsCubDisplayImage = new BitmapDrawable(getResources(), ImageUtil.setBorderForBitmap(activity, aCubImageBitmap, CubColor.getFromString(cubArray.getJSONObject(i).getString("cubColor"))));
					applyToImageView.setScaleType(ImageView.ScaleType.FIT_XY);
					applyToImageView.setImageDrawable(itsCubDisplayImage);
					// The image and the checkbox take the cub user id as their view id; the text
					// view takes the array index.
					applyToImageView.setId(aCubUserId);
					applyToTextView.setId(i);
					applyToTextView.setText(aCubName);
					applyToTextView.setTypeface(typeFaceHelveticaNeueBold);
					applyToCheckBox.setId(aCubUserId);
					applyToCheckBox.setChecked(true);
					selectedMap.put(aCubUserId, aCubUserId);
					// Tapping anywhere on the row flips the checkbox and keeps selectedMap in
					// step, adding or removing this cub's id.
					contentsView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (applyToCheckBox.isChecked()){
								applyToCheckBox.setChecked(false);
								if(selectedMap.containsKey(aCubUserId)){
									selectedMap.remove(aCubUserId);
								}
							}else{
								applyToCheckBox.setChecked(true);
								selectedMap.put(aCubUserId, aCubUserId);
							}
						}
					});
					applyLayout.addView(contentsView);
				}
			}
		} catch (JSONException e) {
		} catch (Exception e){
			
		}	
		// An exception ends a pass at the failing cub; rows added before it stay in the list.
		try {
			for (int i = 0; i < cubArray.length(); i++){
				final String aCubName = cubArray.getJSONObject(i).getString("cubName");
				final int aCubUserId = cubArray.getJSONObject(i).getInt("cubUserId");
				final String aCubPhone = cubArray.getJSONObject(i).getString("cubPhoneNumber");
				if(aCubUserId != cubID){
					LayoutInflater inflater = getLayoutInflater();
					View contentsView = inflater.inflate(R.layout.apply_to_item, null);
					ImageView applyToImageView = (ImageView) contentsView.findViewById(R.id.applyToImageView);
					TextView applyToTextView = (TextView) contentsView.findViewById(R.id.applyToTextView);
					final CheckBox applyToCheckBox = (CheckBox) contentsView.findViewById(R.id.applyToCheckBox);
					final Bitmap aCubImageBitmap = cubPhoneImageMap.get(aCubPhone);
					Drawable itsCubDisplayImage = new BitmapDrawable(getResources(), ImageUtil.setBorderForBitmap(activity, aCubImageBitmap, CubColor.getFromString(cubArray.getJSONObject(i).getString("cubColor"))));
					applyToImageView.setScaleType(ImageView.ScaleType.FIT_XY);
					applyToImageView.setImageDrawable(itsCubDisplayImage);
					applyToImageView.setId(aCubUserId);
					applyToTextView.setId(i);
					applyToTextView.setText(aCubName);
					applyToTextView.setTypeface(typeFaceHelveticaNeueBold);
					applyToCheckBox.setId(aCubUserId);
					contentsView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (applyToCheckBox.isChecked()){
								applyToCheckBox.setChecked(false);
								if(selectedMap.containsKey(aCubUserId)){
									selectedMap.remove(aCubUserId);
								}
							}else{
								applyToCheckBox.setChecked(true);
								selectedMap.put(aCubUserId, aCubUserId);
							}
						}
					});
					applyLayout.addView(contentsView);
				}
			}
		} catch (JSONException e) {
		}
		catch (Exception e) {
		}
	}

	/**
	 * Copies the intent values into the form; any alert status other than 1 leaves its box
	 * unchecked.
	 */
	private void loadValues() {
		safePlaceNameEditText.setText(mSafePlacePlaceNameVal);
		safePlaceAddressEditText.setText(mSafePlacePlaceAddressVal);
		
		if (mArrivalAlertStatus == 1){
			arrivalCheckBox.setChecked(true);
		}else{
			arrivalCheckBox.setChecked(false);
		}
		if (mDepartureAlertStatus == 1){
			departureCheckBox.setChecked(true);
		}else{
			departureCheckBox.setChecked(false);
		}
	}

	private void setStylingForTextViews() {
	}

	private void setupUI() {
		setupTitle(getString(R.string.safe_place));
		btnDelete = (RelativeLayout) findViewById(R.id.btnDeleteLayout);
		txtDelete = (TextView) findViewById(R.id.txtDelete);
		txtDelete.setTypeface(typeFaceGothamMedium);
		btnSave = (RelativeLayout) findViewById(R.id.btnSaveLayout);
		txtSave = (TextView) findViewById(R.id.txtSave);
		txtSave.setTypeface(typeFaceGothamMedium);
		mScrollView = (MBScrollView) findViewById(R.id.contentsScrollView);
		mScrollView.addInterceptingScrollingView(mMapFragment.getView());
		btnSave.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View theArg0) {

				EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Done Button (Safe Place Alerts View)", 1L);
				FlurryAgent.logEvent("Save Safe Place");
				
				saveSafePlaceAlertAssignmentsVal();
			}
		});
		
		// Only an existing place can be deleted.
		if (isNew){
			btnDelete.setVisibility(View.GONE);
		}
		
		btnDelete.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View theArg0) {
				// Deletion needs a Yes in this dialog; No only shows a cancellation toast.
				AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(SafePlaceAlertAssignments.this);

				aDialogBuilder.setMessage(getString(R.string.delete_safe_place_message))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface theDialog, int theId) { 
						confirmDeletePlaces();
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface theDialog, int theId) { 
						ToastMsgUtil.showSuccessMessage(getString(R.string.delete_restricted_place_canceled), SafePlaceAlertAssignments.this);
						return; 
					}
				});

				AlertDialog aAlertDialog = aDialogBuilder.create();
				aAlertDialog.show();
			}
		});
		
		safePlaceNameEditText = (EditText) findViewById(R.id.safePlaceNameEditText);
		safePlaceAddressEditText = (EditText) findViewById(R.id.safePlaceAddressEditText);
		arrivalCheckBox = (CheckBox) findViewById(R.id.arrivalCheckBox);
		departureCheckBox = (CheckBox) findViewById(R.id.departureCheckBox);
		applyToHeaderTextView = (TextView) findViewById(R.id.applyToHeaderTextView);
		applyToHeaderTextView.setTypeface(typeFaceGothamBold);
		applyToCub = (LinearLayout) findViewById(R.id.applyToLinearLayout);
		txtDistance = (TextView) findViewById(R.id.txtDistance);
		txtDistance.setText(setGeoFenceSliderLabelText());
		sliderGeoFenceRadius = (SeekBar) findViewById(R.id.geoFenceRadiusSlider);
		// Set before the listener is attached, so the initial position does not trigger a redraw.
		// A 250 m radius gives progress 150.
		sliderGeoFenceRadius.setProgress(mGeoFenceRadius.intValue() - (int) GEO_FENCE_RADIUS_MINIMUM);
		sliderGeoFenceRadius.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar geoFenceRadiusSlider) {
				// When the drag ends, the whole map is rebuilt. refreshMapView clears every
				// overlay and the other-places list, so those are redrawn afterwards, and only
				// then can the overlap check see them.
				mGeoFenceRadius = new Double(geoFenceRadiusSlider.getProgress()+GEO_FENCE_RADIUS_MINIMUM);
				Crashlytics.log("(3) Radius = " + String.valueOf(mGeoFenceRadius));
				txtDistance.setText(setGeoFenceSliderLabelText());
				refreshMapView(new LatLng(mLatitude, mLongitude));
				drawMapViewOverlays(MAP_TILT_FINAL);
				setupNonCurrentSafePlacesOnMap();
				alertOnIntersectingSafePlaces();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar theGeoFenceRadiusSlider) {

			}
			
			@Override
			public void onProgressChanged(SeekBar theGeoFenceRadiusSlider, int progress,
					boolean fromUser) {
				//Showing the changes dynamically in the map view
				mGeoFenceRadius = new Double(progress+GEO_FENCE_RADIUS_MINIMUM);	
				Crashlytics.log("(2) Radius = " + String.valueOf(mGeoFenceRadius));
				txtDistance.setText(setGeoFenceSliderLabelText());	
				FragmentManager fragmentManager = getFragmentManager();
				mMapFragment = ((MapFragment)fragmentManager.findFragmentById(R.id.mvSafePlaces));				
				if (mMapFragment != null){
				refreshMapView(new LatLng(mLatitude, mLongitude));								
				}
				
			}
		});
		
		safePlaceNameEditText.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView theV, int theActionId, KeyEvent theEvent) {
				// Next on the name field marks the name for a check when focus leaves. Returning
				// false lets the keyboard action go on as usual.
				if (theActionId == EditorInfo.IME_ACTION_NEXT){
					isSafePlaceNameFocusOut = true;
					safePlaceAddressEditText.requestFocus();
					
				}
				return false;
			}
		});
		
		safePlaceAddressEditText.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView theV, int theActionId, KeyEvent theEvent) {
				// Done on the address field starts a geocode of the typed text on a background
				// thread. A progress dialog is shown, and run() or the confirmation path dismisses
				// it.
				if (theActionId == EditorInfo.IME_ACTION_DONE) {
					isSafePlaceNameFocusOut = false;
					isSafePlaceAddressFocusOut = true;
					InputMethodManager inputManager = (InputMethodManager)             getSystemService(BaseFragmentActivity.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // hide
					itsProgressDialog = ProgressDialog.show(SafePlaceAlertAssignments.this, "", "Please wait...", true);
					Thread aThread = new Thread(SafePlaceAlertAssignments.this);
					aThread.start();
					return true;
				}
				return false;
			}
		});
		safePlaceNameEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean theHasFocus) {
				// Losing focus starts run() with the name flag, which only checks that the name is
				// not blank.
				if(!theHasFocus){
					isSafePlaceNameFocusOut = true;
					Thread aThread = new Thread(SafePlaceAlertAssignments.this);
					aThread.start();
				}
			}
		});
		safePlaceAddressEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean theHasFocus) {
				// Losing focus on the address also starts a geocode, but without a progress
				// dialog.
				if(!theHasFocus){
					isSafePlaceAddressFocusOut = true;
					Thread aThread = new Thread(SafePlaceAlertAssignments.this);
					aThread.start();
				}
			}
		});
	}	

	 private void setupMap() {
	  MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mvSafePlaces);
	  if (mapFragment != null) {
		  LatLng safePlace = new LatLng(mLatitude, mLongitude);
		  // Gestures, zoom controls and the my-location button are on; marker taps are routed to
		  // onMarkerClick.
		  mMapView = mapFragment.getMap();
		  mMapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		  mMapView.getUiSettings().setAllGesturesEnabled(true);
		  mMapView.getUiSettings().setZoomControlsEnabled(true);
		  mMapView.getUiSettings().setMyLocationButtonEnabled(true);
		  mMapView.setOnMarkerClickListener(this);
		  mMapView.setOnMapLongClickListener(new OnMapLongClickListener() {
			
			@Override
			public void onMapLongClick(LatLng theLatLng) {
				// The pressed point is the place's position from now on.
				itsLocation = new GoogleLocation();
				itsLocation.setLat(String.valueOf(theLatLng.latitude));
				itsLocation.setLng(String.valueOf(theLatLng.longitude));
				// A long-press moves the circle, refocuses the camera, redraws the other places,
				// checks overlap and then fills the address field from the new point.
				refreshMapView(theLatLng);
				drawMapViewOverlays(MAP_TILT_FINAL);
				setupNonCurrentSafePlacesOnMap();
				alertOnIntersectingSafePlaces();
				lookUpAddressForLatLng(theLatLng);
			}
		});
		  mSafePlacePerimeterCircle = new CircleOptions()
					.center(safePlace)
					.fillColor(0x25E1A15B)
					.strokeColor(0xFFE1A15B)
					.strokeWidth(2)
					.radius(mGeoFenceRadius);
		  // Only an existing place with non-zero coordinates gets its marker and circle drawn at
		  // once; a new place starts with an empty map.
		  if (mLatitude != 0 && mLongitude != 0 && isNew == false)
		  {
			  Crashlytics.log("Adding circle to the map with radius = " + mGeoFenceRadius);
			  mMapView.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.safe_place_mamabear)).position(safePlace));
			  mMapView.addCircle(mSafePlacePerimeterCircle);
		  }		 	  
		  // Street-level zoom by default; a new place opens zoomed out to level 3, and opening
		  // from the cub view picks the zoom from the radius instead.
		  float mzoomLevel = 16;
		  if (isNew){
			  mzoomLevel = ZOOM_LEVEL_AMERICA_FIT;
		  }
		  if (isFromCubView)
		  {
		     mzoomLevel = zoomLevelForCurrentGeoFenceRadius();
		  } 		  
		  drawMapViewOverlays(mzoomLevel, MAP_TILT_ORIGINAL);
		  setupNonCurrentSafePlacesOnMap();
		 }
		}

	/**
	 * Makes thePosition the current centre and wipes every marker and circle on the map. Callers
	 * redraw the other places with setupNonCurrentSafePlacesOnMap afterwards.
	 */
	private void refreshMapView(LatLng thePosition){
		  mLatitude = thePosition.latitude;
		  mLongitude = thePosition.longitude;
		  mMapView.clear();
		  mCircleOverlaysOnMap.clear();
		  mSafePlacePerimeterCircle.center(thePosition);
		  mSafePlacePerimeterCircle.radius(mGeoFenceRadius);
		  mMapView.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.safe_place_mamabear)).position(thePosition));
		  mMapView.addCircle(mSafePlacePerimeterCircle);		  
	  }

	
	  /**
	   * The -1 zoom tells the two-argument form to derive the zoom from the radius.
	   */
	  private void drawMapViewOverlays(int theInitialTilt){
		  drawMapViewOverlays(-1, theInitialTilt);
	  }
	  
	  /**
	   * A zoom below 1 is replaced by zoomLevelForCurrentGeoFenceRadius(). The camera then
	   * animates over 2000 ms to the circle's centre with the given tilt.
	   */
	  private void drawMapViewOverlays(float theZoomLevel, int theInitialTilt){
		  if (theZoomLevel < 1){
			  theZoomLevel = zoomLevelForCurrentGeoFenceRadius();
		  }
		  CameraPosition cameraPosition = new CameraPosition.Builder()
		                .target(mSafePlacePerimeterCircle.getCenter()) // Sets the center of the map to the safe place
		                .tilt(theInitialTilt) // initial tilt
		                .zoom(theZoomLevel) // Sets the zoom
		                .build(); // Creates a CameraPosition from the builder
				mMapView.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), MAP_ANIMATION_DURATION, null);
	  }

	/**
	 * Reverse-geocodes on the calling thread; on a null result the address field and
	 * mSafePlacePlaceAddressVal keep their old values.
	 */
	private void lookUpAddressForLatLng(LatLng theLatLng) {
		String aAddress = LocationUtil.getAddressUsingLatLng(SafePlaceAlertAssignments.this, theLatLng.latitude, theLatLng.longitude);
		if (aAddress != null){
			safePlaceAddressEditText.setText(aAddress);
			mSafePlacePlaceAddressVal = aAddress;
		}
	}
	 
	 /**
	  * From 1609 m up, the label shows whole miles, cut down: 3500 m gives 2 and the square_mile
	  * string. Below that it shows the Double value, such as 350.0, and the meters string.
	  */
	 private String setGeoFenceSliderLabelText(){
		 return ((mGeoFenceRadius >= METERS_IN_MILE) ? (int)(mGeoFenceRadius / METERS_IN_MILE) + getString(R.string.square_mile) : mGeoFenceRadius + getString(R.string.meters));
	 }
	 
	 /**
	  * Larger circles get a wider view in half-level steps. For example 150 m gives 16, 500 m
	  * gives 14.5 and 2000 m gives 13.
	  */
	 private float zoomLevelForCurrentGeoFenceRadius(){
		 float aZoomLevel = 10;
		 if (mGeoFenceRadius < 220){
			 aZoomLevel = 16;
		 }else if (mGeoFenceRadius >= 220 && mGeoFenceRadius < 310){
			 aZoomLevel = 15.5f;
		 }else if (mGeoFenceRadius >= 310 && mGeoFenceRadius < 440){
			 aZoomLevel = 15;
		 }else if (mGeoFenceRadius >= 440 && mGeoFenceRadius < 660){
			 aZoomLevel = 14.5f;
		 }else if (mGeoFenceRadius >= 660 && mGeoFenceRadius < 880){
			 aZoomLevel = 14;
		 }else if (mGeoFenceRadius >= 880 && mGeoFenceRadius < 1200){
			 aZoomLevel = 13.5f;
		 }else if (mGeoFenceRadius >= 1200){
			 aZoomLevel = 13;
		 }
		 return aZoomLevel;
	 }
	 
	 /**
	  * A dialog is built on every overlap, but it is shown only while no earlier overlap dialog is
	  * still open.
	  */
	 private void alertOnIntersectingSafePlaces(){
		  if (isCurrentSafePlaceIntersectingOtherSafePlaces())
			  {
			  		final Dialog msgDialog = new Dialog(SafePlaceAlertAssignments.this);			  		
			        msgDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0)); //transparent dialog background
			        msgDialog.setContentView(R.layout.dialog_overlapping_safe_places);
			              
					Button okButton = (Button) msgDialog.findViewById(R.id.bOKbutton);				
					okButton.setOnClickListener(new OnClickListener() {							
						@Override
						public void onClick(View arg0) {								
							msgDialog.dismiss();
							mOverlapDialogShown = false;
						}
					});				
				if (mOverlapDialogShown == false){
					mOverlapDialogShown = true;
					msgDialog.show();
				}
			  }
	 }
	/**
	 * Draws every saved place except the one being edited, each with its own radius, and records
	 * its circle for the overlap check. The edited place is found by exact coordinate equality
	 * with the opening position, which is the position used in both branches below.
	 */
	private void setupNonCurrentSafePlacesOnMap(){
		  try{
			  double aLatitude;
			  double aLongitude;
			  for (AlertDefinition aSafePlace : mSafePlaces) 
		      {
				  if(mLatitude.doubleValue() == mOldLatitude.doubleValue() && mLongitude.doubleValue() == mOldLongitude.doubleValue()){
					  aLatitude = mLatitude;
					  aLongitude = mLongitude;
				  }else{
					  aLatitude = mOldLatitude;
					  aLongitude = mOldLongitude;
				  }
		    	  if (aSafePlace.latitude != aLatitude || aSafePlace.longitude != aLongitude)
		    	  {  		    
		    		  CircleOptions aAnotherSafePlacePerimeterCircle = new CircleOptions()
		    				  												.center(new LatLng(aSafePlace.latitude, aSafePlace.longitude))
		    				  												.fillColor(0x25E4237C)
		    				  												.strokeColor(0xFFE4237C)
		    				  												.strokeWidth(2)
		    				  												.radius(aSafePlace.geoFenceRadius);
		    		  mMapView.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.safe_place_mamabear)).position(aAnotherSafePlacePerimeterCircle.getCenter()));
		    		  mMapView.addCircle(aAnotherSafePlacePerimeterCircle);
		    		  mCircleOverlaysOnMap.add(aAnotherSafePlacePerimeterCircle);
		    	  }
		      } 
			  
		  }catch(Exception e){
			  Crashlytics.logException(e);
			  itsProgressBarHandler.sendEmptyMessage(1);
			  e.printStackTrace();
		  }
	  }

	/**
	 * Two circles overlap when the distance between centres, in metres, is no more than the sum of
	 * their radii. With a 300 m current radius and another place of 200 m whose centre is 450 m
	 * away, 450 ≤ 500, so this returns true. Circles centred exactly on the current position are
	 * skipped.
	 */
	private boolean isCurrentSafePlaceIntersectingOtherSafePlaces() {
		Location aCurrentSafePlace = new Location("otherSafePlace");
		aCurrentSafePlace.setLatitude(mLatitude);
		aCurrentSafePlace.setLongitude(mLongitude);
		for (CircleOptions aOverlayOnMap : mCircleOverlaysOnMap) {
			if(!(aOverlayOnMap.getCenter().latitude == mLatitude && aOverlayOnMap.getCenter().longitude == mLongitude)){
				Location anotherSafePlace = new Location("otherSafePlace");
				anotherSafePlace.setLatitude(aOverlayOnMap.getCenter().latitude);
				anotherSafePlace.setLongitude(aOverlayOnMap.getCenter().longitude);
				double distanceTo = aCurrentSafePlace.distanceTo(anotherSafePlace);
				if (distanceTo <= (aOverlayOnMap.getRadius() + mGeoFenceRadius)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Deletes this cub's assignment on a background thread. On success it toasts, dismisses the
	 * dialog and leaves the screen. Only MamaBearServicesError is caught, and the finally block
	 * dismisses the dialog on every path.
	 */
	private void confirmDeletePlaces() {
		itsProgressDialog = ProgressDialog.show(SafePlaceAlertAssignments.this, "", getString(R.string.please_wait), true);				
		new Thread(new Runnable()
		{	
			public void run()
			{
				MbServices mbServices;
				try {
					mbServices = new MbServices(SafePlaceAlertAssignments.this);					
					mbServices.deleteAlertDefinition(cubUserId,mUserAlertAssignmentId);	
					ToastMsgUtil.showSuccessMessage(getString(R.string.deleted_successfully), SafePlaceAlertAssignments.this);
					itsProgressBarHandler.sendEmptyMessage(1);
					finishActivity();
				} catch (MbServices.MamaBearServicesError e) {
	      			ToastMsgUtil.showMessage(getString(R.string.failed_to_delete_alert), SafePlaceAlertAssignments.this);										
				}finally{
					itsProgressBarHandler.sendEmptyMessage(1);
				}
				
			}

		}).start();
	}
	
	/**
	 * The progress dialog is shown first. On a validation failure it is dismissed and only the
	 * first failing message is toasted. itsLocation must be non-null here: the saved position of an
	 * existing place, an accepted address lookup or a long-press on the map sets it.
	 */
	private void saveSafePlaceAlertAssignmentsVal(){
		itsProgressDialog = ProgressDialog.show(SafePlaceAlertAssignments.this, "", "Please wait...", true);
		boolean aValidationCheck = false;
		String aErrorMsg =  null;
		String aSafePlaceName = safePlaceNameEditText.getText().toString().trim();	
		String asafePlaceAddress = safePlaceAddressEditText.getText().toString().trim();
		
		// Checks run in this order and stop at the first failure, so a blank name with no cubs
		// selected reports only the name.
		if (aSafePlaceName.equals("")){
			aErrorMsg = getString(R.string.safe_place_error_blank_name);
		}else if(asafePlaceAddress.equals("")){
			aErrorMsg = getString(R.string.safe_place_error_blank_address);
		}else if(itsSelectedCubMap.size() == 0){
			aErrorMsg = getString(R.string.safe_place_error_no_cubs_selected);
		}else if(itsLocation == null){
			aErrorMsg = getString(R.string.safe_place_error_verify_address);
		}else{
			aValidationCheck = true;
		}
		
		if(!aValidationCheck){
			itsProgressBarHandler.sendEmptyMessage(1);
			Message aToastMessage = itsToastHandler.obtainMessage();
			aToastMessage.obj = aErrorMsg;
			itsToastHandler.sendMessage(aToastMessage);
		}else{
			// run() takes its save branch here only when both focus flags are false.
			Thread aThread = new Thread(this);
			aThread.start();
		}
	}
	
	@Override
	public void run() {
		
		// One body, three jobs: check the name, geocode the address, or save, chosen by the
		// focus-out flags in that order. Without a connection, any branch only toasts and
		// dismisses.
		Util aUtil = new Util(this);	
		try
		{	
			if (aUtil.isInternetConnected()) 
			{		
				if(isSafePlaceNameFocusOut){
					// Only a blank name is reported; a valid name clears its flag and dismisses
					// the dialog.
					if(safePlaceNameEditText.getText().toString().trim().length() == 0){
						ToastMsgUtil.showMessage("Please provide a valid name", this);
						isSafePlaceAddressFocusOut = false;
						isSafePlaceNameFocusOut = false;
					}
					itsProgressBarHandler.sendEmptyMessage(1);
					isSafePlaceNameFocusOut = false;
				} else if(isSafePlaceAddressFocusOut){						
					// Cleared first, so a failed or skipped lookup leaves itsLocation null and the
					// save validation asks for the address to be checked again.
					itsLocation = null;
					if(safePlaceAddressEditText.getText().toString().trim().length() > 0){
						itsLocation = LocationUtil.getExactAddress(safePlaceAddressEditText.getText().toString().trim(), this);					
					}
					if(itsLocation!=null){
						itssafePlacePlaceAddressHandler.sendEmptyMessage(1);
					}else{
						ToastMsgUtil.showMessage("Please provide a valid address", this);
					}
					isSafePlaceAddressFocusOut = false;
					isSafePlaceNameFocusOut = false;
					itsProgressBarHandler.sendEmptyMessage(1);				
					
				} else {
					// The saved coordinates come from itsLocation, the place's chosen position, or
					// from geocoding the address text. If both fail they are sent as 0.0, 0.0.
					AlertDefinition alert = new AlertDefinition();
					alert.id = mUserAlertAssignmentId;
					alert.alertStatus = 1;
					alert.name = safePlaceNameEditText.getText().toString().trim();
					alert.address = safePlaceAddressEditText.getText().toString().trim();				
					alert.geoFenceRadius = mGeoFenceRadius;
					if(itsLocation != null){
						alert.latitude = Double.parseDouble(itsLocation.getLat());
						alert.longitude = Double.parseDouble(itsLocation.getLng());
					}else{
						// Reached only when itsLocation is null; a successful geocode here also
						// sets itsLocation.
						itsLocation = LocationUtil.getExactAddress(alert.address, this);
						if(itsLocation!=null){
							alert.latitude = Double.parseDouble(itsLocation.getLat());
							alert.longitude = Double.parseDouble(itsLocation.getLng());
						}else{
							alert.latitude = 0.0;
							alert.longitude = 0.0;
						}
					}
					
					if(arrivalCheckBox.isChecked()){
					 mArrivalAlertStatus = 1;	
					}else{
					 mArrivalAlertStatus = 0;
					}
					if(departureCheckBox.isChecked()){		
					 mDepartureAlertStatus = 1;
					}else{
					 mDepartureAlertStatus = 0;
					}
					
					alert.alertOnArrival = mArrivalAlertStatus;
					alert.alertOnDeparture = mDepartureAlertStatus;
					MbServices mbServices; 
					mbServices = new MbServices(this);
					// The owning cub, if still selected, gets the update with its existing
					// assignment id.
					if (itsSelectedCubMap.containsKey(cubUserId)) {
						mbServices.updateUserAlertAssignments(cubUserId, "SAFE_PLACE", alert);
					}
					// Every other selected cub gets the same alert with id 0. The alert object is
					// shared, so the id stays 0 once it is reset. With cubUserId 5 and selected
					// cubs {5, 8, 9}, cub 5 is sent mUserAlertAssignmentId and cubs 8 and 9 are
					// sent 0.
					Iterator<Integer> cubIterator = itsSelectedCubMap.keySet().iterator();
		        	while(cubIterator.hasNext()){
		        		final Integer nextCub = itsSelectedCubMap.get(cubIterator.next());
		        		
		        		if(cubUserId != nextCub){
		        			alert.id = 0;
		        			mbServices.updateUserAlertAssignments(nextCub, "SAFE_PLACE", alert);
		        		}
		        	}
					// Reached only after every update returns; any exception from a service call
					// or a coordinate parse goes to the catch below instead.
					itssafePlacePlaceAlertsHandler.sendEmptyMessage(1);	
				}
			}else{
				ToastMsgUtil.showMessage("Connection Error!", this);
				itsProgressBarHandler.sendEmptyMessage(1);
			} 
		}
			
		
			catch(Exception e){
			ToastMsgUtil.showMessage("Connection Error!", this);
			e.printStackTrace();
			itsProgressBarHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Posts the same dismiss and toast pair that the save validation uses, with a fixed connection
	 * message.
	 */
	private void errorMessage()
	{		
		itsProgressBarHandler.sendEmptyMessage(1);				
		Message aToastMessage = itsToastHandler.obtainMessage();
		aToastMessage.obj = "Connection Error!";
		itsToastHandler.sendMessage(aToastMessage);
	}

	/**
	 * Inflates the custom error layout and shows it as a short toast at the top centre. Background
	 * paths reach it through itsToastHandler.
	 */
	private void displayErrorMessage(String theTextMessage) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_error, (ViewGroup) findViewById(R.id.toast_error_messages));
		TextView text = (TextView) layout.findViewById(R.id.toastTextview_top);
		text.setText(theTextMessage);
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}
	
	/**
	 * Yes copies the geocoded address into the form and into itsIntent's extras. It also copies
	 * the place name, but only while the name flag is set. It then clears both flags and moves the
	 * circle to the geocoded point.
	 */
	private void showLocationDialog(final GoogleLocation theLocation) {
		AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(SafePlaceAlertAssignments.this);

		aDialogBuilder.setMessage("Do you mean: '"+theLocation.getAddress()+"' ?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface theDialog, int theId) { 
				if(isSafePlaceNameFocusOut){
					safePlaceNameEditText.setText(theLocation.getAddressName());
					itsIntent.putExtra("safePlaceNameVal", theLocation.getAddressName());
				}
				safePlaceAddressEditText.setText(theLocation.getAddress());
				itsIntent.putExtra("safePlaceAddressVal", theLocation.getAddress());				
				isSafePlaceAddressFocusOut = false;
				isSafePlaceNameFocusOut = false;
				LatLng newSafePlaceLatLng = new LatLng(Double.valueOf(theLocation.getLat()), Double.valueOf(theLocation.getLng()));
				refreshMapView(newSafePlaceLatLng);
				drawMapViewOverlays(MAP_TILT_FINAL);
				setupNonCurrentSafePlacesOnMap();
				alertOnIntersectingSafePlaces();							
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface theDialog, int theId) { 
				// The rejected place is not saved; the address has to be looked up again.
				itsLocation = null;
				displayErrorMessage("Please provide a valid address");
				return; 
			}
		});

		AlertDialog aAlertDialog = aDialogBuilder.create();
		aAlertDialog.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics session start and stop are paired with the activity's visible lifetime.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * From the cub view the screen simply closes. Otherwise it opens the location alerts list for
	 * the same cub, passing id, phone and name, before closing.
	 */
	private void finishActivity(){
		if(isFromCubView){
			finish();
		}else{
			Intent aIntent = new Intent(SafePlaceAlertAssignments.this, SettingsLocationAlerts.class);
			aIntent.putExtra("selectedCubUserId", mSelectedCubUserId);
			aIntent.putExtra("selectedCubPhoneNumber", itsSelectedCubPhone);
			aIntent.putExtra("selectedCubName", selectedCubName);
			startActivity(aIntent);
			finish();
		}
	}

	/**
	 * Back takes the same exit path as a finished save.
	 */
	public void onBackPressed() {
		finishActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Settings.publishInstallAsync(SafePlaceAlertAssignments.this, Util.getFacebookAppId());
		
		// Loads the photo map for the selected cub's phone number and keeps that cub's bitmap.
		itsCubPhoneImageMap = itsMamaBearUtil.getCubPhoneImageMap(itsSelectedCubPhone);
		itsCubBitmapImage = itsCubPhoneImageMap.get(itsSelectedCubPhone);
	}
	
	protected void onPause() {
		super.onPause();
	};
	
	/**
	 * Returning true consumes the tap, so the map does not run its default marker handling.
	 */
	@Override
	public boolean onMarkerClick(Marker theMarker) {		
		return true;
	}

}
