/*
 * Shows a no-title dialog of contact actions for one cub, whose id is looked up from a phone
 * number at construction, and carries out the action chosen. Text and email hand off to other
 * apps. Share checks the GPS provider and starts a location read; the callback then posts the
 * resolved address to the server on a worker thread and signals aHandler to show a toast on
 * success. Check-in sends the mama and cub ids from its own worker thread. itsContext and
 * itsActivity are shared by all of these paths and are replaced just before a location read, so
 * the callback uses those values.
 */
package com.mimevo.mamabear.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.location.LocationFinder;
import com.google.analytics.tracking.android.EasyTracker;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class CubIndividualMessageDialog {

	Context				itsContext		= null;
	Activity			itsActivity		= null;
	
	/**
	 * Called with the result of the read; a null location does nothing at all. Geocoding and the
	 * upload run on a new thread, not on the thread that delivers the callback.
	 */
	LocationFinder.LocationResult locationResult = new LocationFinder.LocationResult() {
		@Override
		public void gotLocation(final Location theLocation) {
			Thread aThread = new Thread() {
				@Override
				public void run() {
					if (theLocation != null) {
						try{
							Util aUtil = new Util(itsContext);
							MamaBearUtil aMamaBearUtil = new MamaBearUtil(itsContext);								
							// With no connection, or no configured server URL, the location is
							// dropped and the user gets no message.
							if(aUtil.isInternetConnected()){
								//internet connectivity check done
								
								//Call the service now
								String aMainServerUrl = aUtil.getWebServiceUrl();
								if(aMainServerUrl != null){
									JSONObject aRequestJson = new JSONObject();
									
									// Reverse geocoding goes through LocationUtil. When it yields
									// no address, the raw coordinates are sent instead, e.g. "Lat:
									// 10.5, Lng: 20.25".
									JSONObject aLocationJson 		= LocationUtil.getLocationJsonUsingMapsApi(theLocation, itsContext);
									String aUserCurrentLocation		= LocationUtil.getAddressForLocation(aLocationJson);
									
									if(aUserCurrentLocation.equals("")){
										aUserCurrentLocation = "Lat: " + theLocation.getLatitude() + ", Lng: " + theLocation.getLongitude();
									}
									
									aRequestJson.put("address", aUserCurrentLocation);
									aRequestJson.put("mamaUserId", aUtil.getMamaUserId());
									// Only this dialog's cub_id, of the family's cub ids, is sent.
									long[] aCubArray = aMamaBearUtil.getCubUserIdArray();
									JSONArray aCubJsonArray = new JSONArray();
									// If cub_id is not among the stored ids, the array is sent
									// empty.
									for(long currentId : aCubArray){
										if(currentId == cub_id)
											aCubJsonArray.put(currentId);											
									}
									aRequestJson.put("cubUserId", aCubJsonArray);
									URL aWebServiceUrl = new URL(aMainServerUrl + "/users/shareMamaLocation");
									// The toast is posted to aHandler rather than shown from this
									// worker thread, and only once the server has answered.
									if(!TextUtils.isEmpty(UserUtil.shareMamaLocation(aWebServiceUrl, aRequestJson, itsContext)))
										aHandler.sendEmptyMessage(1);
								}
							}
						}catch(MalformedURLException theMalformedURLException){
							Logger.e("Exception occurred while processing location result", theMalformedURLException);
						}catch(Exception theException){
							Logger.e("Exception occurred while processing location result", theException);
						}
					}
				}
			};
			aThread.start();	
		}
	};
	
	/**
	 * Built without a Looper, so it is tied to the looper of the thread that constructs this
	 * object. A what of 1 is the only message it handles, and it is sent after a successful share.
	 */
	private Handler aHandler = new Handler() {
		@Override
		public void handleMessage(Message theMessage) {
			if (theMessage.what == 1) {
				ToastMsgUtil.showSuccessMessage("Location shared successfully!", itsActivity);
			}
		}
	};

	MamaBearUtil		itsMamaBearUtil;
	int 				cub_id;
	String				mama_id;
	String						phoneNumber;
	String						email;

	/**
	 * cub_id is resolved from the phone number, and mama_id from MamaBearUtil, once at
	 * construction; later calls reuse those values.
	 */
	public CubIndividualMessageDialog(Activity theActivity, String phone, String email) {
		itsActivity = theActivity;
		itsContext = theActivity;
		itsMamaBearUtil = new MamaBearUtil(theActivity);
		cub_id = itsMamaBearUtil.getCubUserId(phone);
		mama_id= itsMamaBearUtil.getMamaUserId();
		phoneNumber = phone;
		this.email = email;
	}

	/**
	 * Each call builds and shows a fresh dialog. The listeners capture msgDialog so that text,
	 * email and cancel can close it; share and check-in leave it open.
	 */
	public void showIndividualMessageAlertDialog() {
		final Dialog msgDialog = new Dialog(itsActivity);
		msgDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		msgDialog.setContentView(R.layout.messages_individual_dialog);
		Button textButton = (Button) msgDialog.findViewById(R.id.textButton);
		Button emailButton = (Button) msgDialog.findViewById(R.id.emailButton);
		Button shareButton = (Button) msgDialog.findViewById(R.id.shareButton);
		Button requestCheckInButton = (Button) msgDialog.findViewById(R.id.requestCheckInButton);
		Button cancelButton = (Button) msgDialog.findViewById(R.id.cancelButton);

		// A null or empty email hides the email button instead of wiring it.
		if (email != null && email.length() > 0) {

			emailButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View theView) {
					FlurryAgent.logEvent("Send Email");
					msgDialog.dismiss();
					// The dialog is closed before the chooser starts. ACTION_SENDTO with a mailto
					// URI offers only apps that handle that scheme.
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "EXTRA_SUBJECT");
					itsActivity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
				}
			});
		} else {
			emailButton.setVisibility(View.GONE);
		}

		textButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View theView) {
				msgDialog.dismiss();
				FlurryAgent.logEvent("Send TEXT");
				// An sms: URI with the stored phone number opens a messaging app addressed to it.
				itsActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber)));
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View theView) {
				msgDialog.dismiss();
			}
		});
		
		shareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View theView) {
				FlurryAgent.logEvent("Share My Location");
				// The application context, not the activity, is passed on and becomes itsContext
				// for the location callback.
				Context aContext = itsActivity.getApplicationContext();
				checkGPS(aContext, itsActivity);
			}
		});
		
		requestCheckInButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				EasyTracker.getTracker().trackEvent("UI Action",
						"Button Press", " Cub Check-In Request Button (Home View)",
						1L);
				FlurryAgent.logEvent("Request Check In");
				requestCheckIn();
			}
		});
		
		// Taps outside the dialog do not close it; only its buttons or the back key do.
		msgDialog.setCanceledOnTouchOutside(false);
		msgDialog.show();
	}

	/**
	 * Starts a location read only when the GPS provider is on; otherwise it asks the user to
	 * enable GPS. Exceptions, including the one getCurrentLocation rethrows, are logged here and
	 * go no further.
	 */
	private void checkGPS(Context theContext, Activity theActivity) {
		try {
			LocationManager aManager = (LocationManager) theContext.getSystemService(Context.LOCATION_SERVICE);
			boolean isGPSEnabled = aManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (isGPSEnabled) {
				getCurrentLocation(theContext, theActivity);
			} else {
				ToastMsgUtil.showMessage("Your GPS still seems to be disabled. Please enable and proceed further!", theActivity);
			}

		} catch (Exception theException) {
			Logger.e("Exception occurred while checking gps settings", theException);
		}
	}
	
	/**
	 * Runs the request on a new thread. A false result and any exception both lead to the failure
	 * message.
	 */
	public void requestCheckIn() {
		Thread aCheckInRequestThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					MbServices services = new MbServices(itsContext);
					boolean successful = services.sendCheckInRequest(mama_id, cub_id);
					if (successful) {
						ToastMsgUtil.showSuccessMessage(itsContext.getString(R.string.check_in_request_success), itsActivity);
					} else {
						ToastMsgUtil.showMessage(itsContext.getString(R.string.check_in_request_failure), itsActivity);
					}
				} catch (Exception e) {
					Logger.e("Exception occurred in cub view check-in functionality", e);
					ToastMsgUtil.showMessage(itsContext.getString(R.string.check_in_request_failure), itsActivity);
				}
			}
		});
		aCheckInRequestThread.start();
	}
	

	/**
	 * Returns whether the location read could be started. Only a failed start is told here; success
	 * is told after the share request.
	 */
	private boolean getCurrentLocation(Context theContext, Activity theActivity) throws Exception {
		try {
			itsContext = theContext; // Setting context and activity for
										// geocoding in locationResult
			itsActivity = theActivity;
			// locationResult is handed over here and its gotLocation fires later, so the fields
			// above must already be set when it runs.
			boolean isReadSuccessful = LocationUtil.readCurrentLocation(theContext, locationResult);

			if (!isReadSuccessful) {
				ToastMsgUtil.showMessage(itsContext.getString(R.string.gps_failed), theActivity);
			}
			return isReadSuccessful;

		} catch (Exception e) {
			Logger.e("Exception occurred while reading current location", e);
			throw e;
		}
	}

}
