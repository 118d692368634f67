package com.mimevo.mamabear.view.mama;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.Networking.Types.LocationDetails;
import com.mimevo.mamabear.Networking.Types.SubscriptionStatus;
import com.mimevo.mamabear.Networking.Types.UserHistoryStopDetails;
import com.mimevo.mamabear.Networking.Types.UserHistoryStops;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.CubColor;
import com.mimevo.mamabear.util.DateUtil;
import com.mimevo.mamabear.util.LocationUtil;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.Util;
import com.mimevo.mamabear.util.key.MamaBearKey;
import com.mimevo.mamabear.view.mama.settings.CubDetailsDialog;
import com.mimevo.mamabear.view.mama.settings.NotSubscribedDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * Home tab that shows the cubs on a Google map. Today shows each cub's latest fix; the six earlier
 * calendar days show one cub's history stops, which needs a subscription. Server calls run on
 * background threads, and map changes are posted back to the UI thread.
 */
public class MapView extends ParentHomeView implements View.OnClickListener, Runnable, com.google.android.gms.maps.GoogleMap.OnMarkerClickListener {

    /**
     * Ages are compared in whole hours after integer division, so a location counts as old only
     * from 13 hours on. For example, 12 h 59 min truncates to 12, which is not greater than 12.
     */
    private final long OLD_LOCATION_HOURS = 12;
    /**
     * The last warning time defaults to 0 when never stored, so the first check sees a very large
     * gap and the dialog is allowed.
     */
    private final long DISPLAY_LOST_CONNECTION_THRESHOLD_MINUTES = 60;
    /**
     * Sentinel passed to displayMap for the live view. displayMap treats it the same as selecting
     * today (day_of_month_7).
     */
    private int CURRENT_LOCATION = 0;
    /**
     * Refilled on each current-location refresh in run(). launchLostConnectionDialog hands it to
     * LostConnectionView under the "CubArray" key.
     */
    final ArrayList<String> mOldLocationCubs = new ArrayList<String>();
    private GoogleMap mGoogleMap;
    private ImageButton mSatelliteMapView;
    private ImageButton mHybridMapView;
    private ImageButton mNormalMapView;
    private ProgressDialog mProgressDialog;
    private Context mContext;
    private Activity mActivity;
    private ArrayList<Dialog> mDialogList = new ArrayList<Dialog>();
    private MamaBearUtil mMamaBearUtil;
    private boolean mIsViewingHistory;

    // A "bounding box" containing the locations (used to zoom in on the markers) 
    LatLngBounds.Builder mLocationBuilder = null;
    // An arraylist of the locations (used to zoom in on markers)
    ArrayList<LatLng> mLocationList = new ArrayList<LatLng>();
    UserHistoryStops mUserStops = null;
    Boolean mIsSubscribed = false;
    /**
     * Static, so the count is shared by every MapView instance. It goes up by one per
     * initializeVariables call and is put back to 0 by the progress handler only when it equals
     * exactly 2.
     */
    private static int mMapViews = 0;
    
    /**
     * Method called when this view is first created.  Sets the layout and the action bar title,
     * then configures the Google map and initializes the remaining views.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setChildLayout(R.layout.fragment_map);
        
        // Set the TextView's action bar menu title
        setActionBarMenuTitle(getString(R.string.action_bar_news));
        setCurrentTabState(MamaBearKey.MAP_TAB);
        
        // getMap() can return null, for example when Google Play services are unavailable. Every
        // later map use checks mGoogleMap for null or runs only after such a check.
        mGoogleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.mamabearHomeMap)).getMap();
        
        // Ensure we got a handle to the GoogleMap        
        if(mGoogleMap != null) {
            mGoogleMap.getUiSettings().setAllGesturesEnabled(true);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
            mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
            mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            mGoogleMap.setOnMarkerClickListener(this);
        }

        initializeVariables();
    }

    private void initializeVariables() {
        mActivity = this;
        mContext = mActivity;
        mMamaBearUtil = new MamaBearUtil(mContext);
        
        mNormalMapView = (ImageButton) mRootView.findViewById(R.id.ibMapTypeMap);
        mSatelliteMapView = (ImageButton) mRootView.findViewById(R.id.ibMapTypeSatellite);
        mHybridMapView = (ImageButton) mRootView.findViewById(R.id.ibMapTypeHybrid);

        mNormalMapView.setOnClickListener(this);
        mSatelliteMapView.setOnClickListener(this);
        mHybridMapView.setOnClickListener(this);
        
        // Display the day-of-the-week just below the day-of-the-month on the calendar widget
        setupCalendar();
        
        // Hide the calendar when all cubs are selected, show it otherwise
        int userId = getSharedPreferences("MamaBearPreferences", MODE_PRIVATE).getInt("currentUserId", -1);
        LinearLayout calendarLayout = (LinearLayout) mRootView.findViewById(R.id.llMapCalendar);
        if(userId == NavDrawerItem.FAMILY_USER_ID){
            calendarLayout.setVisibility(View.GONE);
        } else {
            calendarLayout.setVisibility(View.VISIBLE);
        }
        
        // Count the created map views; reset in the progress bar handler once it reaches 2
        mMapViews++;
    }
    
    /**
     * This method is called from onCreate (so once on initialization).  
     * 1. Display the day-of-the-week just below the day-of-the-month on the calendar
     * 2. Add on-click listener
     */
    private void setupCalendar() {
        // Set the day-of-week values under the day-of-the-month
        TextView day_of_week_1 = (TextView) mRootView.findViewById(R.id.day_of_week_1);
        TextView day_of_week_2 = (TextView) mRootView.findViewById(R.id.day_of_week_2);
        TextView day_of_week_3 = (TextView) mRootView.findViewById(R.id.day_of_week_3);
        TextView day_of_week_4 = (TextView) mRootView.findViewById(R.id.day_of_week_4);
        TextView day_of_week_5 = (TextView) mRootView.findViewById(R.id.day_of_week_5);
        TextView day_of_week_6 = (TextView) mRootView.findViewById(R.id.day_of_week_6);
        TextView day_of_week_7 = (TextView) mRootView.findViewById(R.id.day_of_week_7);
        // Columns 1 to 7 hold offsets -6 to 0, so column 7 is always today. The rest of the class
        // relies on this mapping of day_of_month ids to days ago.
        day_of_week_1.setText(dayOfWeek(-6));
        day_of_week_2.setText(dayOfWeek(-5));
        day_of_week_3.setText(dayOfWeek(-4));
        day_of_week_4.setText(dayOfWeek(-3));
        day_of_week_5.setText(dayOfWeek(-2));
        day_of_week_6.setText(dayOfWeek(-1));
        day_of_week_7.setText(dayOfWeek(0));
        
        // Set on-click listeners
        // Get handles to all the "day of month" views on the calendar
        TextView day_of_month_1 = (TextView) mRootView.findViewById(R.id.day_of_month_1);
        TextView day_of_month_2 = (TextView) mRootView.findViewById(R.id.day_of_month_2);
        TextView day_of_month_3 = (TextView) mRootView.findViewById(R.id.day_of_month_3);
        TextView day_of_month_4 = (TextView) mRootView.findViewById(R.id.day_of_month_4);
        TextView day_of_month_5 = (TextView) mRootView.findViewById(R.id.day_of_month_5);
        TextView day_of_month_6 = (TextView) mRootView.findViewById(R.id.day_of_month_6);
        TextView day_of_month_7 = (TextView) mRootView.findViewById(R.id.day_of_month_7);
        
        // Add on-click listeners to each of them
        day_of_month_1.setOnClickListener(calendarListener);
        day_of_month_2.setOnClickListener(calendarListener);
        day_of_month_3.setOnClickListener(calendarListener);
        day_of_month_4.setOnClickListener(calendarListener);
        day_of_month_5.setOnClickListener(calendarListener);
        day_of_month_6.setOnClickListener(calendarListener);
        day_of_month_7.setOnClickListener(calendarListener);

        // Set the current day-of-the-month value in the calendar
        day_of_month_1.setText(DateUtil.getDayOfMonth(DateUtil.getDateOffset(-6)));
        day_of_month_2.setText(DateUtil.getDayOfMonth(DateUtil.getDateOffset(-5)));
        day_of_month_3.setText(DateUtil.getDayOfMonth(DateUtil.getDateOffset(-4)));
        day_of_month_4.setText(DateUtil.getDayOfMonth(DateUtil.getDateOffset(-3)));
        day_of_month_5.setText(DateUtil.getDayOfMonth(DateUtil.getDateOffset(-2)));
        day_of_month_6.setText(DateUtil.getDayOfMonth(DateUtil.getDateOffset(-1)));
        day_of_month_7.setText(DateUtil.getDayOfMonth(DateUtil.getDateOffset(0)));
        
        // Remove background for all the calendar days of the month
        clearAllCalendarSelections(mRootView);
        
        // Set the background image for the current day (shown in the last section)
        day_of_month_7.setBackgroundResource(R.drawable.background_circle);
    }
    
    /** 
     * This method returns the localized label of the day-of-the-week.
     * 
     * @param theDaysOffset The offset from today in days.  For example, -3 means 3 days ago, 2 means 2 days from now, and 0 means today.
     * @return The label for the day in question, or an empty string if the day is not recognized.
     */
    private String dayOfWeek(int theDaysOffset) {
        // Stays empty if DateUtil returns anything other than the seven English day names, so the
        // cell is left blank instead of failing.
        String label = "";
        
        // First get the full day-of-the-week name
        String dayOfWeek = DateUtil.getDayOfWeek(DateUtil.getDateOffset(theDaysOffset));
        
        // Convert the day-of-the-week name to the calendar label
        if(dayOfWeek.equals("Sunday")) {
            label = getString(R.string.map_view_cal_sunday);
        } else if(dayOfWeek.equals("Monday")) {
            label = getString(R.string.map_view_cal_monday);
        } else if(dayOfWeek.equals("Tuesday")) {
            label = getString(R.string.map_view_cal_tuesday);
        } else if(dayOfWeek.equals("Wednesday")) {
            label = getString(R.string.map_view_cal_wednesday);
        } else if(dayOfWeek.equals("Thursday")) {
            label = getString(R.string.map_view_cal_thursday);
        } else if(dayOfWeek.equals("Friday")) {
            label = getString(R.string.map_view_cal_friday);
        } else if(dayOfWeek.equals("Saturday")) {
            label = getString(R.string.map_view_cal_saturday);
        } else {
            Logger.e("Invalid day-of-week returned, day = " + dayOfWeek);
        }
        
        return label;
    }

    /**
     * Handles taps on the seven day-of-month cells.
     */
    View.OnClickListener calendarListener = new View.OnClickListener() {
        public void onClick(View view) {
            Logger.d("Detected onClick from the calendar");
            TextView day = (TextView) view;
            int dayId = day.getId();
            
            // If we are not at the current day-of-the-month, this feature requires a subscription.
            // Display an upgrade message if not subscribed.
            if(dayId != R.id.day_of_month_7 && ! mIsSubscribed) {
                displaySubscriptionDialog();
            } else {
                // Log an event indicating which day they clicked on the calendar
                String logMsg = "";
                if(dayId == R.id.day_of_month_7) {
                    logMsg = "Clicked Map Calendar - Today";
                } else if(dayId == R.id.day_of_month_6) {
                    logMsg = "Clicked Map Calendar - 1 day ago";
                } else if(dayId == R.id.day_of_month_5) {
                    logMsg = "Clicked Map Calendar - 2 days ago";
                } else if(dayId == R.id.day_of_month_4) {
                    logMsg = "Clicked Map Calendar - 3 days ago";
                } else if(dayId == R.id.day_of_month_3) {
                    logMsg = "Clicked Map Calendar - 4 days ago";
                } else if(dayId == R.id.day_of_month_2) {
                    logMsg = "Clicked Map Calendar - 5 days ago";
                } else if(dayId == R.id.day_of_month_1) {
                    logMsg = "Clicked Map Calendar - 6 days ago";
                }
                FlurryAgent.logEvent(logMsg);
                
                updateMapForNewDate(view);
            }
        }
    }; 
    
    /** 
     * Display the upgrade dialog for the location history feature, with options
     * to upgrade now or not now.
     */
    private void displaySubscriptionDialog() {
        Intent intent = new Intent(this, NotSubscribedDialog.class);
        intent.putExtra(NotSubscribedDialog.INTENT_EXTRA_HEADER, getString(R.string.subscription_location_history_feature));
        intent.putExtra(NotSubscribedDialog.INTENT_EXTRA_MESSAGE, getString(R.string.subscription_location_history_message));
        intent.putExtra(NotSubscribedDialog.INTENT_EXTRA_SUBSCRIBE_LABEL, getString(R.string.subscription_dialog_upgrade));
        intent.putExtra(NotSubscribedDialog.INTENT_EXTRA_NOT_NOW_LABEL, getString(R.string.subscription_dialog_not_now));
        
        startActivity(intent);
    }
    
    /**
     * Update the Google map based on the date specified.  Clicking today will
     * display the (cub's) current location on the map.  Clicking any other
     * day of the month will display the (cub's) location history.
     * 
     * @param view The selected day-of-the-month view
     */
    private void updateMapForNewDate(View view) {
        // Remove the background image from previously selected day and add to current selection
        clearAllCalendarSelections(view);
        view.setBackgroundResource(R.drawable.background_circle);
        
        // Change the day-of-the-month text to white, indicating it is selected
        TextView day = (TextView) view;
        // Opaque white in ARGB, matching the selected-circle background.
        day.setTextColor(0xFFFFFFFF);
        
        // If this is not the last (current day), change the current day's color to orange
        if(day.getId() != R.id.day_of_month_7) {
            View rootView = view.getRootView();
            TextView tv = (TextView) rootView.findViewById(R.id.day_of_month_7);
            tv.setTextColor(getResources().getColor(R.color.mamabear_orange));
        }
        
        displayMap(view.getId());
    }
    
    /**
     * This function clears all selections on the calendar.  It does the following:
     * 1. Sets the background to nothing
     * 2. Sets the text color to light gray (white for the current day)
     * 
     * @param view The view passed in by the listener
     */
    private void clearAllCalendarSelections(View view) {
        // getRootView lets any view in the hierarchy be passed, whether the tapped cell or
        // mRootView.
        View rootView = view.getRootView();
        TextView day_of_month_1 = (TextView) rootView.findViewById(R.id.day_of_month_1);
        TextView day_of_month_2 = (TextView) rootView.findViewById(R.id.day_of_month_2);
        TextView day_of_month_3 = (TextView) rootView.findViewById(R.id.day_of_month_3);
        TextView day_of_month_4 = (TextView) rootView.findViewById(R.id.day_of_month_4);
        TextView day_of_month_5 = (TextView) rootView.findViewById(R.id.day_of_month_5);
        TextView day_of_month_6 = (TextView) rootView.findViewById(R.id.day_of_month_6);
        TextView day_of_month_7 = (TextView) rootView.findViewById(R.id.day_of_month_7);
        
        day_of_month_1.setBackgroundResource(0);
        day_of_month_2.setBackgroundResource(0);
        day_of_month_3.setBackgroundResource(0);
        day_of_month_4.setBackgroundResource(0);
        day_of_month_5.setBackgroundResource(0);
        day_of_month_6.setBackgroundResource(0);
        day_of_month_7.setBackgroundResource(0);
        
        day_of_month_1.setTextColor(getResources().getColor(R.color.font_light_gray));
        day_of_month_2.setTextColor(getResources().getColor(R.color.font_light_gray));
        day_of_month_3.setTextColor(getResources().getColor(R.color.font_light_gray));
        day_of_month_4.setTextColor(getResources().getColor(R.color.font_light_gray));
        day_of_month_5.setTextColor(getResources().getColor(R.color.font_light_gray));
        day_of_month_6.setTextColor(getResources().getColor(R.color.font_light_gray));
        // Today is reset to white, not gray, because its circle is usually redrawn behind it.
        day_of_month_7.setTextColor(getResources().getColor(R.color.white));
    }
    
    /**
     * This method is called when one of the map type buttons is pressed.  It switches the map
     * type and updates the button images accordingly.
     */
    public void onClick(View v) {
        // Each case re-applies the same gesture, zoom and my-location settings as onCreate, then
        // shows only the chosen button as active.
        switch(v.getId()) {
            case R.id.ibMapTypeMap:
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mGoogleMap.getUiSettings().setAllGesturesEnabled(true);
                mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
                
                mNormalMapView.setImageResource(R.drawable.map_button_active);
                mSatelliteMapView.setImageResource(R.drawable.satellite_button_inactive);
                mHybridMapView.setImageResource(R.drawable.hybrid_button_inactive);
                break;
            case R.id.ibMapTypeSatellite:
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                mGoogleMap.getUiSettings().setAllGesturesEnabled(true);
                mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
                
                mNormalMapView.setImageResource(R.drawable.map_button_inactive);
                mSatelliteMapView.setImageResource(R.drawable.satellite_button_active);
                mHybridMapView.setImageResource(R.drawable.hybrid_button_inactive);
                break;
            case R.id.ibMapTypeHybrid:
                mGoogleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                mGoogleMap.getUiSettings().setAllGesturesEnabled(true);
                mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
                mGoogleMap.getUiSettings().setMyLocationButtonEnabled(true);
                
                mNormalMapView.setImageResource(R.drawable.map_button_inactive);
                mSatelliteMapView.setImageResource(R.drawable.satellite_button_inactive);
                mHybridMapView.setImageResource(R.drawable.hybrid_button_active);
            default:
                break;
        }
    }
    
    /**
     * Method that displays the "last location update" dialog for cubs having not recently updated
     */
    private void launchLostConnectionDialog() {
        try {
            // Get date/time of right now
            Date now = new Date();
            
            // Get date/time of the last lost connection warning
            SharedPreferences prefs = getSharedPreferences("MamaBearPreferences", MODE_PRIVATE);
            long lastConnWarn = prefs.getLong("lostConnWarn", 0);
            
            // Determine minutes since last warning
            long minutes = (now.getTime() - lastConnWarn) / 1000L / 60L;
            if(minutes < DISPLAY_LOST_CONNECTION_THRESHOLD_MINUTES) {
                String msg = "The Lost Connection dialog is configured to be displayed every %d minutes.  It has only been %d minutes.";
                Logger.d(String.format(msg, DISPLAY_LOST_CONNECTION_THRESHOLD_MINUTES, minutes));
            } else {
                Logger.d("Detected at least one cub with old locations");
                
                // Update the last connection warning time so we can wait the length of time specified
                // by DISPLAY_LOST_CONNECTION_THRESHOLD_MINUTES before showing the dialog again
                SharedPreferences.Editor editPrefs = prefs.edit();
                editPrefs.putLong("lostConnWarn", now.getTime());
                editPrefs.commit();
            
                Intent intent = new Intent(this, LostConnectionView.class);
                intent.putStringArrayListExtra("CubArray", mOldLocationCubs);
                startActivity(intent);
            
            } 
        } catch(Exception e) {
            EasyTracker.getTracker().trackException(e.getMessage(), false);  // Google Analytics
            e.printStackTrace();
            Logger.e("Exception occurred attempting to display Lost Connection message.", e);
        }
    }
    
    private void displayMap(int dateViewId) {
        // Shown for both paths. itsProgressBarHandler dismisses it for the live view;
        // setCubMarkersOnHistoryMap or fetchLocationHistory dismiss it for history.
        mProgressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
        
        if(mGoogleMap == null) {
            Logger.e("GoogleMap is null, failed to load map");
            mProgressDialog.dismiss();
        } else {
            // Removes every marker and accuracy circle from the previous day or refresh before
            // drawing the new set.
            mGoogleMap.clear();
            
            if(dateViewId == CURRENT_LOCATION || dateViewId == R.id.day_of_month_7) {
                // onMarkerClick uses this flag to choose between showing the info window and
                // opening cub details.
                mIsViewingHistory = false;
                getAndSetCubsCurrentLocation();
            } else {
                mIsViewingHistory = true;
                displayHistoryMap(dateViewId);
            }
        }
    }
    
    
    // Dismisses all prior dialogs, then starts a thread (see run()) that retrieves the latest
    // locations and displays them on the map.
    private void getAndSetCubsCurrentLocation() {
        
        // Earlier dialogs are dismissed before the refresh starts.
        for (int i=0; i<mDialogList.size(); i++) {
            mDialogList.get(i).dismiss();
        }
        
        // use the thread to set map view to users locations, background proc below
        Thread aThread = new Thread(this);
        aThread.start();
    }
    
    // Background thread that fetches the cubs' current locations and places them on the map
    public void run() {
        // Set whether subscription features are on/off
        setSubscriptionFeaturesOnOff();
        
        Util util = new Util(this);

        try {

            // Cleared on each refresh so names from an earlier run do not pile up.
            if(mOldLocationCubs.size() > 0)
                mOldLocationCubs.clear();

            // Get the current user's saved id
            SharedPreferences prefs = getSharedPreferences("MamaBearPreferences", Context.MODE_PRIVATE);
            int currentUserId = prefs.getInt("currentUserId", -1);
            String phoneNumber = "";
            // With id 0 (all cubs) phoneNumber stays empty and the filter below is skipped.
            if(currentUserId != NavDrawerItem.FAMILY_USER_ID) {
                phoneNumber = mMamaBearUtil.getCubPhone(currentUserId);
            }

            // Get the cub colors, names and images keyed by phone number
            HashMap<String, String> phoneColorHashMap = mMamaBearUtil.getCubPhoneColorMap();
            HashMap<String, String> phoneNameHashMap = mMamaBearUtil.getCubPhoneNameMap();
            HashMap<String, Bitmap> phoneImageHashMap = mMamaBearUtil.getCubPhoneImageMap("ALL");

            // Initialize builders for zooming in or out on the locations
            mLocationList = new ArrayList<LatLng>();
            mLocationBuilder = new LatLngBounds.Builder();

            // Fetch all location fixes from the server
            MbServices service = new MbServices(this);
            ArrayList<LocationDetails> locations = service.getLocations();

            for (LocationDetails locationDetails : locations) {
                // The server sends all cub location data, so we need to
                // discard the locations of cubs that don't match the current user.
                // When viewing all cubs, nothing is discarded.
                if(currentUserId != NavDrawerItem.FAMILY_USER_ID 
                        && !phoneNumber.equals(locationDetails.phoneNumber)) {
                    continue;
                }

                // Determine the color of the cub's pointer
                String cubPhoneNumber = locationDetails.phoneNumber;
                String cubColor = phoneColorHashMap.get(cubPhoneNumber);
                CubColor color = colorOrRed(cubColor);

                // Get the cub's pointer
                Bitmap bitmap = phoneImageHashMap.get(cubPhoneNumber);
                Bitmap aCubsPointerImage = util.createMarkerBasedOnColorAndBitmap(color, bitmap);

                // Zoom on this location, but display all of them on the map
                LatLng aCubsLocation = new LatLng(locationDetails.latitude, locationDetails.longitude);
                mLocationBuilder.include(aCubsLocation);
                mLocationList.add(aCubsLocation);
                
                // Display the marker on the map
                displayMarkersOnMap(color, cubPhoneNumber, aCubsPointerImage, locationDetails.latitude, locationDetails.longitude, locationDetails.accuracy, locationDetails.timeString);

                // Check the timestamp for this location to see if it is old location data
                Date now = new Date();
                Date cubLocationTime = locationDetails.time;
                // Age in whole hours, truncated. A fix time ahead of the device clock gives a
                // negative age and is never flagged.
                long cubLocationAge = now.getTime() - cubLocationTime.getTime();
                cubLocationAge /= (1000L * 60L * 60L);

                // If this location data is over 12 hours old, remember the cub (the adults'
                // fixes come too, and are not named)
                if(cubLocationAge > OLD_LOCATION_HOURS && phoneNameHashMap.containsKey(cubPhoneNumber)) {
                    String cubName = phoneNameHashMap.get(cubPhoneNumber);
                    mOldLocationCubs.add(cubName);
                }
            }
        } catch (MbServices.MamaBearServicesError e) {
            EasyTracker.getTracker().trackException(e.getMessage(), false);  // Google Analytics
            Logger.e("Failed to retrieve the latest locations from the server", e);
        } catch (Exception e) {
            EasyTracker.getTracker().trackException(e.getMessage(), false);  // Google Analytics
            Logger.e("Exception occurred while getting cubs current location in Mama HOme view", e);
        } finally {
            // Always sent, even after a failure, so the progress dialog is dismissed and the
            // camera step runs on every refresh.
            itsProgressBarHandler.sendEmptyMessage(1);
        }
    }  // closes map thread run method

    private void displayBannerAd_MoPub() {
        // Display the Banner ad
        MoPubView moPubView = (MoPubView) mRootView.findViewById(R.id.adview);
        // Loads only when not already visible, so repeated subscription checks do not reload the
        // ad.
        if(moPubView != null && moPubView.getVisibility() != View.VISIBLE) {
            moPubView.setAdUnitId(getString(R.string.mopub_ad_unit_id));
            moPubView.loadAd();
            moPubView.setVisibility(View.VISIBLE);
        }
    }

    private void removeBannerAd_MoPub() {
        // Remove the Banner ad
        MoPubView moPubView = (MoPubView) mRootView.findViewById(R.id.adview);
        // Only destroys a banner that is still showing, so repeated checks destroy it once.
        if(moPubView != null && moPubView.getVisibility() != View.GONE) {
            moPubView.setVisibility(View.GONE);
            moPubView.destroy();
            Logger.d("Destroyed Banner Ad");
        }
    }

    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    ////// Map code
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    private void displayMarkersOnMap(final CubColor theCubsColor, final String theCubsPhone, final Bitmap theCubsPointerImage,
            final double theLattitude, final double theLongitude, final double theAccuracyVal, final String theTimestamp) {

        // Can only update UI elements from the UI thread, so pass a Runnable to it
        runOnUiThread(new Runnable() {
            public void run() {
                
                LatLng aCubsLocation = new LatLng(theLattitude, theLongitude);
                
                // Mark this cub's location on the map
                mGoogleMap.addMarker(new MarkerOptions()
                .position(aCubsLocation).icon(BitmapDescriptorFactory.fromBitmap(theCubsPointerImage))
                .snippet(theCubsPhone).title(theTimestamp)).hideInfoWindow();
                
                // Use these 2 lines to include an accuracy circle...
                CircleOptions aCubsAccuracyCircle = new CircleOptions().center(aCubsLocation).radius(theAccuracyVal).strokeColor(Color.BLUE).strokeWidth(1).fillColor(0x110000ff);  // alpha value --> aarrggbb
                mGoogleMap.addCircle(aCubsAccuracyCircle);

            }
        });
    }

    /**
     * Created with the no-argument Handler on the thread that builds the activity, so
     * handleMessage runs on the UI thread and may touch the map. Only what == 1 is acted on.
     */
    private Handler itsProgressBarHandler = new Handler() {

        public void handleMessage(Message theMessage) {

            int what = theMessage.what;

            try {
                if (what == 1) {
                    // what == 1, dismiss progress dialog box

                    // dismiss progress dialog
                    if (mProgressDialog != null) {
                        if (mProgressDialog.isShowing()) {
                            try {
                                mProgressDialog.dismiss();
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                                Logger.e("Exception occurred while dismissing Progress Dialog", e);
                            }
                        }
                    }
                    
                    // One fix is centered at zoom 17. With several fixes, consecutive pairs are
                    // compared. The first pair further apart than 100 fits all points with 125 px
                    // padding and stops. If no pair is that far apart, the last pass zooms to the
                    // first fix. Example: A–B 20 and B–C 150 fit the bounds; A–B 20 and B–C 30
                    // zoom on A. With no fixes the camera is left unchanged.
                    if(mLocationList.size() == 1) {
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLocationList.get(0), 17));
                    } else {
                        // Loop through all the location data, and if two consecutive locations are more
                        // than 100 apart, then display all the data, otherwise zoom in
                        for(int i = 0; i < mLocationList.size(); i++) {
                            int j = i + 1;

                            if(j < mLocationList.size()) {
                                LatLng loc1 = mLocationList.get(i);
                                LatLng loc2 = mLocationList.get(j);
                                double distance = LocationUtil.getDistance(loc1, loc2);

                                // If the cubs are different locations, display the bounding box.
                                // Otherwise, zoom to a reasonable distance so they can see the cub without
                                // getting too close
                                if(distance > 100) {
                                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mLocationBuilder.build(), 125));
                                    break;
                                }
                            } else {
                                mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLocationList.get(0), 17));
                            }
                        }
                    }
                    
                    if(!mOldLocationCubs.isEmpty())
                        launchLostConnectionDialog();

                    // Returns the shared view counter to 0 after the second map view.
                    if(mMapViews == 2) {
                        mMapViews = 0;
                    }
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                Logger.e("Exception occurred while zooming map in Map Home View", e);
            }
        }
    };
    
    public void onStart() {
        Logger.d("Entered onStart");
        super.onStart();
    }

    /*
     * Refreshes the map with today's locations, or shows an error dialog when no
     * Google map is available.
     */
    public void onResume() {
        Logger.d("Entered onResume");
        super.onResume();
        
        FlurryAgent.logEvent("Map");
        
        if(mGoogleMap != null) {
        
            // Every resume reloads today's live view and resets the calendar selection to today.
            View view = findViewById(R.id.day_of_month_7);
            updateMapForNewDate(view);
        
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.google_map_error))
                    .setCancelable(true)
                    .setNeutralButton(getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Logger.d("Entered onClick");
                        }
                    }
                    );
            Dialog alert = builder.create();
            alert.show();
            
            // Log a crash and the error
            try {
                // Thrown and caught at once so Crashlytics receives an exception with a stack
                // trace for the missing map.
                throw new NullGoogleMap("Received null attempting to get a Google Map");
            } catch(NullGoogleMap e) {
                Logger.e(e.getMessage(), e);  // log error
                Crashlytics.logException(e);  // log crash
            }
        }

    }

    /*
    * Note: onPause is called when focus is removed
    */
    public void onPause() {
        Logger.d("Entered onPause");
        super.onPause();
    }
    
    public void onStop() {
        Logger.d("Entered onStop");
        super.onStop();
    }
    
    /**
     * Marker exception used only to report a missing Google map.
     */
    public class NullGoogleMap extends Exception {
        public NullGoogleMap(String strMessage) {
            super(strMessage);
        }
    }
    
    /**
     * The banner is destroyed here whether or not it is showing.
     */
    public void onDestroy() {
        super.onDestroy();
        Logger.d("Entered onDestroy");
        
        // destroy the banner ad view
        MoPubView moPubView = (MoPubView) mRootView.findViewById(R.id.adview); 
        if(moPubView != null) {
            moPubView.destroy();
        }
    }

    
    /** Method to react to user id being changed */
    @Override
    public void updateUserId() {
        // Get the new user id
        int userId = getSharedPreferences("MamaBearPreferences", MODE_PRIVATE).getInt("currentUserId", -1);
        
        // Set the calendar display
        clearAllCalendarSelections(mRootView);  // remove any calendar highlighting for all days of the month
        TextView day_of_month_7 = (TextView) mRootView.findViewById(R.id.day_of_month_7);  // focus the current date
        day_of_month_7.setBackgroundResource(R.drawable.background_circle);  // draw a circle on the current day of the month
        
        LinearLayout calendarLayout = (LinearLayout) mRootView.findViewById(R.id.llMapCalendar);
        if(userId == NavDrawerItem.FAMILY_USER_ID){
            calendarLayout.setVisibility(View.GONE);
        } else {
            calendarLayout.setVisibility(View.VISIBLE);
        }
        
        // clear our historical locations
        if(mUserStops != null) {
            mUserStops.today.clear();
            mUserStops.oneDayAgo.clear();
            mUserStops.twoDaysAgo.clear();
            mUserStops.threeDaysAgo.clear();
            mUserStops.fourDaysAgo.clear();
            mUserStops.fiveDaysAgo.clear();
            mUserStops.sixDaysAgo.clear();
            mUserStops = null;
        }
        
        // Display the map for that user if it is a valid map
        if(mGoogleMap != null) {
            // Shows the live view for the new user.
            displayMap(CURRENT_LOCATION);
        } else {
            Logger.d("No map found, can't update right now");
        }
    }

    /** 
     * This method fetches and displays the location history of a cub for the selected day
     * on a background thread.
     */
    private void displayHistoryMap(final int resource_id) {
        Thread historyThread = new Thread(new Runnable() {
            public void run() {
                // Subscription state is refreshed on the history thread too, before any stops are
                // drawn.
                setSubscriptionFeaturesOnOff();
                fetchLocationHistory(resource_id);
            }
        });
        historyThread.start();
    }

    private void fetchLocationHistory(int resource_id) {
        try {
            SharedPreferences prefs = getSharedPreferences("MamaBearPreferences", MODE_PRIVATE);
            int user_id = prefs.getInt("currentUserId", -1);

            // -1 means no user id was ever saved.
            if(user_id == -1) {
                Logger.e("Invalid user, can't display user stops");
            } else {        
                
                // Fetch the user's stops
                if(mUserStops == null) {
                    MbServices service = new MbServices(this);
                    mUserStops = service.getUserHistoryStops(user_id);
                }
                
                // Use the correct data depending on the day they've selected
                if(resource_id == R.id.day_of_month_1) {
                    setCubMarkersOnHistoryMap(user_id, mUserStops.sixDaysAgo);
                } else if(resource_id == R.id.day_of_month_2) {
                    setCubMarkersOnHistoryMap(user_id, mUserStops.fiveDaysAgo);
                } else if(resource_id == R.id.day_of_month_3) {
                    setCubMarkersOnHistoryMap(user_id, mUserStops.fourDaysAgo);
                } else if(resource_id == R.id.day_of_month_4) {
                    setCubMarkersOnHistoryMap(user_id, mUserStops.threeDaysAgo);
                } else if(resource_id == R.id.day_of_month_5) {
                    setCubMarkersOnHistoryMap(user_id, mUserStops.twoDaysAgo);
                } else if(resource_id == R.id.day_of_month_6) {
                    setCubMarkersOnHistoryMap(user_id, mUserStops.oneDayAgo);
                } else if(resource_id == R.id.day_of_month_7) {
                    // displayMap routes today to the live view, so this id should not arrive here.
                    Logger.e("We should never get to this block of code.  Selecting today should display current location map.");
                }
            }
        } catch (MbServices.MamaBearServicesError e) {
            Logger.e("Received exception attempting to fetch user stops", e);
            mProgressDialog.dismiss();
        }
    }

    private void setCubMarkersOnHistoryMap(final int user_id, final ArrayList<UserHistoryStopDetails> stops) {

        // This needs to be run from the UI thread
        runOnUiThread(new Runnable() {
            public void run() {
                // An empty day only dismisses the dialog. A LatLngBounds.Builder with no points
                // cannot be built, so the camera step below must be skipped.
                if(stops.size() == 0) {
                    mProgressDialog.dismiss();

                } else {
                    // Get the color
                    String myColor = mMamaBearUtil.getCubColor(user_id);

                    // Stops are numbered from 1 in the order the server lists them.
                    int markerNum = 1;
                    LatLngBounds.Builder stopsBuilder = new LatLngBounds.Builder();

                    // Add the markers, increment the builders
                    for (UserHistoryStopDetails stop : stops) {
                        // 1. Set the data we'll use for the map markers
                        Double latitude = stop.latitude;
                        Double longitude = stop.longitude;

                        String address = stop.address; 
                        String length = stop.visitedDuration;
                        
                        // 2. Create the marker and increment the marker number
                        LatLng location = new LatLng(latitude, longitude);
                        stopsBuilder.include(location);
                        addUserStopToMap(myColor, markerNum++, address, length, location);
                    }
                    int padding = 50; // offset from edges of the map in pixels
                    mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(stopsBuilder.build(), padding));
                    mProgressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Red is the fallback when the stored color name is not a CubColor value; getFromString
     * signals that with NoSuchElementException.
     */
    private static CubColor colorOrRed(String theColor) {
        try {
            return CubColor.getFromString(theColor);
        } catch(NoSuchElementException e) {
            // default to red to avoid crashing
            return CubColor.RED;
        }
    }

    /**
     * Draws one numbered history stop. The address becomes the title and the visit duration the
     * snippet, which onMarkerClick shows in history mode.
     */
    private void addUserStopToMap(String itsCubsColor, int thisMarkerNumber, String address, String totalTime, LatLng latlng) {

        // Create the prototype bitmap
        Button calendarMarker = new Button(this);
        // Orange is set first so colors without a numbered drawable keep it.
        calendarMarker.setBackgroundResource(R.drawable.map_mark_num_orange);
        
        // Set the color based on the passed in value
        switch(colorOrRed(itsCubsColor)) {
            case ORANGE:
                calendarMarker.setBackgroundResource(R.drawable.map_mark_num_orange);
                break;
            case RED:
                calendarMarker.setBackgroundResource(R.drawable.map_mark_num_red);
                break;
            case BLUE:
                calendarMarker.setBackgroundResource(R.drawable.map_mark_num_blue);
                break;
            case GREEN:
                calendarMarker.setBackgroundResource(R.drawable.map_mark_num_green);
                break;
            case YELLOW:
                calendarMarker.setBackgroundResource(R.drawable.map_mark_num_yellow);
                break;
            default:
                // unsupported color for history map so keep the orange default
                break;
        }
        
        // Set the marker number
        calendarMarker.setText("" + thisMarkerNumber);
        
        // Render the button into a bitmap for the marker icon
        calendarMarker.setDrawingCacheEnabled(true);
        // An unattached button has no size, so it is measured with UNSPECIFIED, which gives its
        // natural size, and laid out before the drawing cache can be built.
        calendarMarker.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        calendarMarker.layout(0, 0, calendarMarker.getMeasuredWidth(), calendarMarker.getMeasuredHeight());
        calendarMarker.buildDrawingCache(true);
        // The bitmap is taken before the cache is disabled, since disabling it releases the cache.
        Bitmap aCubsBitMap = Bitmap.createBitmap(calendarMarker.getDrawingCache());
        calendarMarker.setDrawingCacheEnabled(false);

        mGoogleMap.addMarker(new MarkerOptions()
        .position(latlng).icon(BitmapDescriptorFactory.fromBitmap(aCubsBitMap)).title(address).snippet(totalTime)).setVisible(true);
    }

    /** Determine if the user is subscribed, and if so we show the subscription-dependant features */
    private void setSubscriptionFeaturesOnOff() {
        // Called from background threads. The flag is set here, and the ad changes are posted to
        // the UI thread.
        SubscriptionStatus subscription = mMamaBearUtil.isSubscribed();
        if (subscription.isSubscribed) {
            mIsSubscribed = true;
            runOnUiThread(new Runnable() {
                public void run() {
                    removeBannerAd_MoPub();
                }
            });

        } else {
            mIsSubscribed = false;
            runOnUiThread(new Runnable() {
                public void run() {
                    displayBannerAd_MoPub();
                }
            });
        }
    }

    @Override
    public void populateNewsFeed() {
        Logger.d("Entered the Map version of populateNewsFeed");
        // Intentionally empty: the map has no news feed
    }
    
    /** Method to handle when markers are clicked.  If in history mode,
     *  just show title and snippet.  Otherwise open the cub details for that marker. 
     */
    @Override
    public boolean onMarkerClick(Marker theMarker) {
        // Returning true below stops the map's default marker handling, so history mode shows the
        // info window itself.
        if(mIsViewingHistory) {
            theMarker.showInfoWindow();
        } else {
            // The snippet holds the cub's phone number and the title the location time
            String marker_phone = theMarker.getSnippet();
            String marker_location_time = theMarker.getTitle();

            double marker_lat = theMarker.getPosition().latitude;
            double marker_long = theMarker.getPosition().longitude;
            
            // The phone number stored in the marker's snippet is mapped back to a cub user id for
            // the details screen.
            int cub_user_id = mMamaBearUtil.getUserId(marker_phone);

            Intent intent = new Intent();
            intent.setClass(this, CubDetailsDialog.class);
            intent.putExtra("user_id", cub_user_id);
            intent.putExtra("timestamp", marker_location_time);
            intent.putExtra("latitude", marker_lat);
            intent.putExtra("longitude", marker_long);
            intent.putExtra("phone", marker_phone);
            startActivity(intent);
        }
        return true;
    }


} // closes class
