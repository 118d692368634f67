/*
 * Shows the messages dialog, which has three buttons: text every cub, cancel, and share the mama's
 * location. The text button opens the SMS app with all stored cub phones as recipients. The share
 * button runs a chain of calls: checkGPS, then getCurrentLocation, then
 * LocationUtil.readCurrentLocation with the static locationResult callback. When the callback
 * fires, it starts a thread that posts the address and the user ids to the server. A non-empty
 * reply sends message 1 to aHandler, which shows a success toast. The static itsContext and
 * itsActivity must be set before the location read, because the callback and the handler read them
 * later.
 */
package com.mimevo.mamabear.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.mimevo.mamabear.R;
import com.mimevo.mamabear.location.LocationFinder;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextMessageDialog {
	private static final String READ_CUR_LOC_FAILED = "Failed to read current location, please check your GPS settings!";
	/**
	 * Shared by the location callback and the handler. getCurrentLocation assigns both just before
	 * each location read, so the most recent caller's context and activity are the ones used.
	 */
	static Context itsContext = null;
	static Activity itsActivity = null;
	/**
	 * Passed to LocationUtil.readCurrentLocation. A null location skips the whole upload, so no
	 * request is sent and no toast is shown.
	 */
	static LocationFinder.LocationResult locationResult = new LocationFinder.LocationResult(){
	    @Override
	    public void gotLocation(final Location theLocation){
	    	/*
	    	 * Start a thread to look up the address for the location
	    	 * fetched from the phone and then send the data to the server
	    	 */
	    	Thread aThread = new Thread() {
	            @Override
	            public void run() {
			    	if(theLocation != null) {
			    		try {
			    			// Runs on the new thread, so the network calls below never block the
			    			// caller of gotLocation.
			    			Util aUtil = new Util(itsContext);
			    			MamaBearUtil aMamaBearUtil = new MamaBearUtil(itsContext);
			    			if(aUtil.isInternetConnected()) {
			                    String aMainServerUrl = aUtil.getWebServiceUrl();
			                    if(aMainServerUrl != null)
			                    {
			                    	JSONObject aRequestJson = new JSONObject();
			                    	JSONObject aLocationJson = LocationUtil.getLocationJsonUsingMapsApi(theLocation, itsContext);
									String aUserCurrentLocation = LocationUtil.getAddressForLocation(aLocationJson);
									// When no address can be resolved, the raw coordinates are
									// sent instead. For example, latitude 12.5 and longitude 77.1
									// become "Lat: 12.5, Lng: 77.1".
									if(aUserCurrentLocation.equals("")) {
										aUserCurrentLocation = "Lat: " + theLocation.getLatitude() + ", Lng: "+theLocation.getLongitude();
									}
			                    	
			                    	aRequestJson.put("address", aUserCurrentLocation);
			                    	aRequestJson.put("mamaUserId", aUtil.getMamaUserId());
			                		// Every stored cub id goes into one JSON array under
			                		// "cubUserId". With no cubs, the array is sent empty.
			                		long[] aCubArray = aMamaBearUtil.getCubUserIdArray();
			                    	JSONArray aCubJsonArray = new JSONArray();
			                    	for( long aCubUserId : aCubArray ) {
			                    		aCubJsonArray.put(aCubUserId);
			                    	}
			                    	aRequestJson.put("cubUserId", aCubJsonArray);
			                        URL aWebServiceUrl = new URL(aMainServerUrl + "/users/shareMamaLocation");
			                        // UserUtil.shareMamaLocation returns an empty string on
			                        // IOException, and TextUtils.isEmpty also treats null as
			                        // empty. Only a real reply line therefore raises message 1.
			                        // Failures stay silent apart from the log.
			                        if (!TextUtils.isEmpty(UserUtil.shareMamaLocation(aWebServiceUrl, aRequestJson, itsContext)))
			                        	aHandler.sendEmptyMessage(1);
			                    }
			    			}
			    		} catch (MalformedURLException theMalformedURLException ) {
							Logger.e("Exception occurred while processing location result", theMalformedURLException);
						} catch (Exception theException ) {
							Logger.e("Exception occurred while processing location result", theException);
						}
			    	}
	            }
	        };
	        aThread.start(); 
	    }
	};
	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of whichever thread
	 * first initialises this class. Only what == 1 is acted on.
	 */
	private static Handler aHandler = new Handler() {
	    @Override public void handleMessage(Message theMessage) {
		  if (theMessage.what == 1) {
			  ToastMsgUtil.showSuccessMessage("Location shared successfully!", itsActivity);
		  }
		}
	};
	
	public static void showMessageAlertDialog(final Activity theActivity) {
		final Dialog msgDialog = new Dialog(theActivity);
		msgDialog.setContentView(R.layout.messages_dialog);
		
		Button aTextAllMsgBtn = (Button)msgDialog.findViewById(R.id.bMessagesTextAll);
		Button aCancelBtn = (Button)msgDialog.findViewById(R.id.bMessagesCancel);
		Button ashareLocationBtn = (Button)msgDialog.findViewById(R.id.bMessagesShareLocation);
		
		MamaBearUtil aMamaBearUtil = new MamaBearUtil(theActivity);
		
		// Each entry is read as a String phone number to build the SMS recipient list.
		JSONArray array = aMamaBearUtil.getCubPhoneArray();
		
		
		Logger.e("array : "+array.length());
		
		// Numbers are joined with ";" and no separator is added after the last one. For example,
		// ["111","222"] gives "smsto:111;222". An empty array leaves plain "smsto:" with no
		// recipients.
		String numbers = "smsto:";
		for (int i = 0; i < array.length(); i++) {
			String str;
			try {
				str = (String) array.get(i);
				numbers = numbers +str;
				if(i!=array.length()-1)
					numbers=numbers+";";
			} catch (JSONException e1) {
				// An entry that cannot be read is skipped, and the remaining numbers are still
				// joined.
				e1.printStackTrace();
			}
		}
		final String finalNumber = numbers;
		aMamaBearUtil.getCubPhoneArray();
		aTextAllMsgBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View theView) {
				// ACTION_SENDTO with the smsto URI opens a messaging app addressed to every cub,
				// with an empty body.
				Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(finalNumber));
				smsIntent.putExtra("sms_body", "");
				theActivity.startActivity(smsIntent);
			}
		});
		aCancelBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View theView) {
				msgDialog.dismiss();
			}
		});
		ashareLocationBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View theView) {
				// The application context is used only for the LocationManager lookup. The
				// activity is passed along so toasts can run on its UI thread.
				Context aContext = theActivity.getApplicationContext();
				checkGPS(aContext, theActivity);
			}
		});
		
		 Typeface normalTextTypeFace = Typeface.createFromAsset(theActivity.getAssets(),"fonts/Gotham-Bold.otf");
		 ashareLocationBtn.setTypeface(normalTextTypeFace);
		
		// A transparent window background lets the layout's own shape show. Clearing
		// FLAG_DIM_BEHIND keeps the screen behind undimmed.
		msgDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		msgDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); 

		// The dialog closes only through the cancel button or the back key, not by touching
		// outside it.
		msgDialog.setCanceledOnTouchOutside(false);
		msgDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
		msgDialog.show();
		
	}
	
	/*
	 * To check whether the GPS is turned on or not
	 */
	private static void checkGPS(Context theContext, Activity theActivity) {
		// Only GPS_PROVIDER is checked, so with just the network provider enabled the user still
		// sees the "disabled" toast. Exceptions, including those rethrown by getCurrentLocation,
		// are logged and swallowed here.
		try {
    		LocationManager aLocationManager = (LocationManager)theContext.getSystemService(
    		Context.LOCATION_SERVICE );
    		boolean isGPSEnabled = aLocationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    		if ( isGPSEnabled ) {
    			getCurrentLocation(theContext, theActivity);
    		} else {
    			ToastMsgUtil.showMessage("Your GPS still seems to be disabled. Please enable and proceed further!", theActivity);
    		}
		} catch ( Exception theException) {
			Logger.e("Exception occurred while checking gps settings",theException);
		}
	}
	
	/*
	 * Getting the current location of the user using GPS/NW
	 */
	private static boolean getCurrentLocation(Context theContext, Activity theActivity) throws Exception {
		// The result is true only when readCurrentLocation reports it started a read. On false the
		// failure toast is shown. The return value is not used by checkGPS.
		boolean isReadSuccessful = false;
		try {
			// These must be assigned before readCurrentLocation, because the callback it triggers
			// reads them on another thread.
			itsContext = theContext;
			itsActivity = theActivity;
    		isReadSuccessful = LocationUtil.readCurrentLocation(theContext, locationResult);
    		if ( ! isReadSuccessful ) {
    			ToastMsgUtil.showMessage(READ_CUR_LOC_FAILED, theActivity);
    		}
		} catch ( Exception e) {
			Logger.e("Exception occurred while reading current location", e);
			// Rethrown after logging, so the caller decides how to recover.
			throw e;
		}
		return isReadSuccessful;
	}

}
