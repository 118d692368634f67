/*
 * Shows one cub's profile (stored name and avatar) and opens the edit-profile, driving, social
 * media and location alert screens, passing the cub's id, phone and name as intent extras. Network
 * work runs on plain threads: deleting the cub, and a two-step chain that fetches the safe-place
 * list and then the restricted-place list from the same getAlerts service. Those threads never
 * touch the UI directly; they post what codes to itsProgressBarHandler, which dismisses
 * itsProgressDialog and then either stays, opens location alerts with both lists, or closes the
 * screen. The isFromThanksYou extra switches the title, which bottom button container is visible,
 * and where Back leads.
 */
package com.mimevo.mamabear.view.mama.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.Util;
import com.mimevo.mamabear.util.WSUtil;
import com.mimevo.mamabear.view.mama.settings.drivingAlerts.SettingsDrivingAlerts;
import com.mimevo.mamabear.view.mama.settings.locationAlerts.SettingsLocationAlerts;
import com.mimevo.mamabear.view.mama.settings.socialMedia.SettingsSocialMediaAlerts;
import com.google.analytics.tracking.android.EasyTracker;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsCubProfile extends BaseActivity {

		// Views
				private ImageView			cubAvatarImageView;
				private TextView			cubNameTextView;
				private TextView			editProfileTextView;
				private TextView			drivingAlertsTextView;
				private TextView			socialMediaAlertsTextView;
				private TextView			locationAlertsTextView;
				
				private TextView leftBottomButtonTextView;
				private TextView rightBottomButtonTextView;

				
				// Image Buttons
				private FrameLayout	buttonContainer;
				private LinearLayout buttonContainerLinearLayout;
				private ImageButton leftBottomImageButton;
				private ImageButton rightBottomImageButton;
				
		// Variables 
				private HashMap<String, Bitmap> itsCubPhoneImageMap;
				/**
				 * Avatar for the cub's phone, reloaded from MamaBearUtil on every onResume; stays
				 * null when no image is stored.
				 */
				private Bitmap 	itsCubBitmapImage;
				private MamaBearUtil	itsMamaBearUtil;
				

				private Intent			itsIntent;
				private int 			itsSelectedCubUserId = 0;
				private String 			itsSelectedCubPhone = "";
				private String          selectedCubName = "";
				/**
				 * JSON array text from a SAFE_PLACE getAlerts reply, or an empty string when the
				 * status is not_assigned; written on a worker thread and read by handler message
				 * 2.
				 */
				private String 			safePlaceList;
				/**
				 * Same as safePlaceList but for RESTRICTED_PLACE; it is always set just before
				 * message 2 is sent.
				 */
				private String 			restrictedPlaceList;
				/**
				 * True when this screen was reached with isFromThanksYou; the setup flow then gets
				 * its own title, bottom layout and Back target.
				 */
				private boolean         isFromThanksYou;
				ProgressDialog			itsProgressDialog;
				/**
				 * Role codes for the userRole field of deleteAccount; the delete confirmation
				 * passes CUB_ROLE.
				 */
				private int 	MAMA_ROLE = 1;
				private int 	GUARDIAN_ROLE = 2;
				private int 	CUB_ROLE = 3;
				
				/**
				 * Used by deleteSelectedCub; checkSafePlaces and checkRestrictedPlaces each build
				 * their own local Util.
				 */
				Util aUtil = new Util(this);
				
				// 1: dismiss progress, 2: open location alerts, other: dismiss progress and close
				private Handler	itsProgressBarHandler	=	new Handler() {
					// The handler is built while the activity is constructed on the main thread,
					// so this runs there and may safely dismiss dialogs and start activities for
					// worker threads. deleteSelectedCub sends 3 on success, which falls through to
					// the last branch.
					public void handleMessage(Message theMessage) {
						if(theMessage.what == 1){
							itsProgressDialog.dismiss();
						}
						else if (theMessage.what == 2) {
							// Load Location Alerts
							itsProgressDialog.dismiss();
							Logger.d("restrictedPlaceList : " + restrictedPlaceList);
							Logger.d("safePlaceList : " + safePlaceList);
							// Go to next activity
							Intent aIntent = new Intent(SettingsCubProfile.this, SettingsLocationAlerts.class); 
							// pass parameters
							aIntent.putExtra("selectedCubUserId", itsSelectedCubUserId);
							// Both list fields were set by the worker before it sent 2; either may
							// be an empty string when nothing is assigned.
							aIntent.putExtra("safePlaceList", safePlaceList);
							aIntent.putExtra("restrictedPlaceList", restrictedPlaceList);
							aIntent.putExtra("selectedCubName", selectedCubName);
							aIntent.putExtra("selectedCubPhoneNumber", itsSelectedCubPhone);
							// launch next activity
							startActivity(aIntent);
						}
						else {
							itsProgressDialog.dismiss();
							// Reached by what 3: with a successful delete the cub no longer
							// exists, so the profile screen closes.
							finish();
						}
					}
				};
				
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Window features must be requested before setContentView adds content, so this order
			// is required.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.settings_cub_profile);
			
			// Receiving parameters
			itsIntent = getIntent();
			// The caller must supply selectedCubUserId as an Integer; if it is missing, the null
			// extra fails to unbox and onCreate throws.
			itsSelectedCubUserId = (Integer) itsIntent.getSerializableExtra("selectedCubUserId");
			itsSelectedCubPhone = (String) itsIntent.getSerializableExtra("selectedCubPhoneNumber");
			selectedCubName = (String) itsIntent.getSerializableExtra("selectedCubName");
			// Absent extra defaults to false, the normal settings flow.
			isFromThanksYou = itsIntent.getBooleanExtra("isFromThanksYou",false);

			// Must run before setupButtonActions, because the listeners attach to the views that
			// initializeVariables looks up.
			initializeVariables();
			setupButtonActions();

		}
		
		private void setupButtonActions(){
			editProfileTextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// The trailing 1l is the event value as a long.
					EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Edit Cub Profile Button (Settings View)", 1l);
					FlurryAgent.logEvent("View Edit Cub Profile");

					// Going to next activity
					Intent aIntent = new Intent(SettingsCubProfile.this, SettingsEditCubProfile.class);
					// pass parameters
					aIntent.putExtra("selectedCubUserId", itsSelectedCubUserId);
					// No name extra is sent here; the edited name is picked up by onResume when
					// this screen returns to the front.
					aIntent.putExtra("selectedCubPhoneNumber", itsSelectedCubPhone);
	                // launch next activity
					startActivity(aIntent);
				}
			});
			
			drivingAlertsTextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Edit Driving Button (Settings View)", 1l);
					FlurryAgent.logEvent("View Edit Driving Alerts");

					Intent aIntent = new Intent(SettingsCubProfile.this, SettingsDrivingAlerts.class); 
					// pass parameters
					aIntent.putExtra("selectedCubUserId", itsSelectedCubUserId);
					aIntent.putExtra("selectedCubName", selectedCubName);
					aIntent.putExtra("selectedCubPhoneNumber", itsSelectedCubPhone);
					// launch next activity
					startActivity(aIntent);
				}
			});
			
			socialMediaAlertsTextView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Edit Social Media Button (Settings View)", 1l);
					FlurryAgent.logEvent("View Edit Social Settings");

					Intent aIntent = new Intent(SettingsCubProfile.this, SettingsSocialMediaAlerts.class); 
					// pass parameters
					aIntent.putExtra("selectedCubUserId", itsSelectedCubUserId);
					aIntent.putExtra("selectedCubName", selectedCubName);
					aIntent.putExtra("selectedCubPhoneNumber", itsSelectedCubPhone);
					// launch next activity
					startActivity(aIntent);
				}
			});
			
			locationAlertsTextView.setOnClickListener(new View.OnClickListener() {
				// This path starts the location alerts screen without safePlaceList or
				// restrictedPlaceList extras, unlike handler message 2.
				public void onClick(View arg0) {
						// Go to next activity
						Intent aIntent = new Intent(SettingsCubProfile.this, SettingsLocationAlerts.class); 
						// pass parameters
						aIntent.putExtra("selectedCubUserId", itsSelectedCubUserId);
						aIntent.putExtra("selectedCubName", selectedCubName);
						aIntent.putExtra("selectedCubPhoneNumber", itsSelectedCubPhone);
						// launch next activity
						startActivity(aIntent);
				}
			});
			
			leftBottomImageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Both bottom buttons go to the home page and close this screen, so Back does
					// not return here.
					MamaBearUtil mamaBearUtil = new MamaBearUtil(SettingsCubProfile.this);
					mamaBearUtil.startMamaBearHomePage();
					finish();
				}
			});
			
			rightBottomImageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					MamaBearUtil mamaBearUtil = new MamaBearUtil(SettingsCubProfile.this);
					mamaBearUtil.startMamaBearHomePage();
					finish();
				}
			});
			
			bottomImageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					// Not cancelable, so the user must answer yes or no before anything happens.
					AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(SettingsCubProfile.this);
					aDialogBuilder.setMessage(getString(R.string.delete_cub_message))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface theDialog, int theId) {
							// Show progress bar
							itsProgressDialog = ProgressDialog.show(SettingsCubProfile.this, "", getString(R.string.please_wait), true);
							// Copied into a final local so the anonymous Runnable can capture the
							// id as it was at confirmation.
							final int aId = itsSelectedCubUserId;
							new Thread(new Runnable() {
								public void run() {
									// The boolean result is not needed: deleteSelectedCub already
									// reports every outcome to the handler, which dismisses the
									// dialog.
									if(deleteSelectedCub(aId,CUB_ROLE)){
									}
								}
							}).start();
						}
					})
					.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface theDialog, int theId) {
							ToastMsgUtil.showSuccessMessage(getString(R.string.delete_cub_canceled), SettingsCubProfile.this);
						}
					});
					
					AlertDialog aAlertDialog = aDialogBuilder.create();
					aAlertDialog.show();
				}
			});
		}

		@Override
		public void onBackPressed() {
			// In the setup flow, Back goes to the home page instead of the screen below this one.
			if(isFromThanksYou){
				MamaBearUtil mamaBearUtil = new MamaBearUtil(this);
				mamaBearUtil.startMamaBearHomePage();
				finish();
			}
			else {
			finish();
			}
			super.onBackPressed();
		}
		
		private void checkPlacesLists() {
			// Show progress bar
			itsProgressDialog = ProgressDialog.show(this, "", "Please wait...", true);
			Thread thread = new Thread() {
				@Override
				public void run() {
					// Runs checkSafePlaces off the main thread because WSUtil.callRestWS performs
					// network I/O.
					checkSafePlaces();
				}
			};
			thread.start();
		}
		
		/**
		 * Called on a worker thread; step one of the chain, whose reply decides whether
		 * checkRestrictedPlaces runs.
		 */
		private void checkSafePlaces() {
				Util aUtil = new Util(this);
				try {
					if (aUtil.isInternetConnected()) {
						String aMainServerUrl = aUtil.getWebServiceUrl();
			            if(aMainServerUrl != null){
							JSONObject aRequestJson = new JSONObject();
							aRequestJson.put("cubUserId", itsSelectedCubUserId);
							aRequestJson.put("type", "SAFE_PLACE");
														
							// callRestWS returns the reply object, so this thread waits for the
							// server before loadSafePlaces inspects it.
							JSONObject aResponseJson = WSUtil.callRestWS(this, aMainServerUrl+"/userAlertAssignment/getAlerts", aRequestJson);
							loadSafePlaces(aResponseJson);
						}
					} else {
						ToastMsgUtil.showMessage("Connection Error!", this);
						itsProgressBarHandler.sendEmptyMessage(1);
					}
				} catch (JSONException theJsonException) {
					EasyTracker.getTracker().trackException(theJsonException.getMessage(), false);
					theJsonException.printStackTrace();
					itsProgressBarHandler.sendEmptyMessage(1);
				}
		}

		private void loadSafePlaces(JSONObject theResponseJson) {
			try {
				if (theResponseJson != null) {
					// Example: a reply with status not_assigned leaves safePlaceList as an empty
					// string and calls checkRestrictedPlaces directly on this same worker thread.
					if(theResponseJson.getString("status").equals("not_assigned")){
						safePlaceList = new String();
						checkRestrictedPlaces();
					}
					else if (theResponseJson.getString("status").equals("success")) {
						safePlaceList = theResponseJson.getJSONArray("safePlaceList").toString();
						// The success branch goes through checkRestrictedPlacesList, which starts
						// a fresh thread for step two.
						checkRestrictedPlacesList();
					} else if (theResponseJson.getString("status").equals("failure")) {
						// A failure status or a null reply ends the chain with message 1, which
						// only dismisses the dialog.
						ToastMsgUtil.showMessage("Connection Error!", this);
						itsProgressBarHandler.sendEmptyMessage(1);
					}
				} else {
					ToastMsgUtil.showMessage("Connection Error!", this);
					itsProgressBarHandler.sendEmptyMessage(1);
				}
			} catch (JSONException theJsonException) {
				EasyTracker.getTracker().trackException(theJsonException.getMessage(), false);
				itsProgressBarHandler.sendEmptyMessage(1);
				theJsonException.printStackTrace();
			}
		}
		
		private void checkRestrictedPlacesList() {
			// Second worker for the restricted-place request, used after a successful safe-place
			// reply.
			Thread thread = new Thread() {
				@Override
				public void run() {
					checkRestrictedPlaces();
				}
			};
			thread.start();
		}

		/**
		 * Step two of the chain; runs either on the thread from checkRestrictedPlacesList or on
		 * the thread that ran checkSafePlaces.
		 */
		private void checkRestrictedPlaces() {
				Util aUtil = new Util(this);
				try {
					if (aUtil.isInternetConnected()) {
						String aMainServerUrl = aUtil.getWebServiceUrl();
			            if(aMainServerUrl != null){
							JSONObject aRequestJson = new JSONObject();
							aRequestJson.put("cubUserId", itsSelectedCubUserId);
							aRequestJson.put("type", "RESTRICTED_PLACE");
														
							JSONObject aResponseJson = WSUtil.callRestWS(this, aMainServerUrl+"/userAlertAssignment/getAlerts", aRequestJson);
							loadRestrictedPlaces(aResponseJson);
						}
					} else {
						ToastMsgUtil.showMessage("Connection Error!", this);
						itsProgressBarHandler.sendEmptyMessage(1);
					}
				} catch (JSONException theJsonException) {
					EasyTracker.getTracker().trackException(theJsonException.getMessage(), false);
					theJsonException.printStackTrace();
					itsProgressBarHandler.sendEmptyMessage(1);
				}
		}

		private void loadRestrictedPlaces(JSONObject theResponseJson) {
			try {
				if (theResponseJson != null) {
					if(theResponseJson.getString("status").equals("not_assigned")){
						restrictedPlaceList = new String();
						// Example: safe status success with array [A], restricted status
						// not_assigned, gives safePlaceList "[A]", restrictedPlaceList "" and
						// message 2, which opens location alerts with both.
						itsProgressBarHandler.sendEmptyMessage(2);
					}
					else if (theResponseJson.getString("status").equals("success")) {
						restrictedPlaceList = theResponseJson.getJSONArray("restrictedPlaceList").toString();
						itsProgressBarHandler.sendEmptyMessage(2);
					} else if (theResponseJson.getString("status").equals("failure")) {
						ToastMsgUtil.showMessage("Connection Error!", this);
						itsProgressBarHandler.sendEmptyMessage(1);
					}
				} else {
					ToastMsgUtil.showMessage("Connection Error!", this);
					itsProgressBarHandler.sendEmptyMessage(1);
				}
			} catch (JSONException theJsonException) {
				EasyTracker.getTracker().trackException(theJsonException.getMessage(), false);
				itsProgressBarHandler.sendEmptyMessage(1);
				theJsonException.printStackTrace();
			}
		}
		
		// Initialize Class Variables
		private void initializeVariables() {
			if(isFromThanksYou){
				// Title depends on the flow; the string comes from resources so it can be
				// localized.
				setupTitle(getString(R.string.set_up_alerts));
			}
			else{
			setupTitle(getString(R.string.settings_upper_case));
			}
			// Views
			cubAvatarImageView = (ImageView) findViewById(R.id.cubProfileImageButton);
			cubNameTextView = (TextView) findViewById(R.id.cubNameTextView);
			editProfileTextView = (TextView) findViewById(R.id.editProfileTextView);
			locationAlertsTextView = (TextView) findViewById(R.id.locationAlertsTextView);
			socialMediaAlertsTextView = (TextView) findViewById(R.id.socialMediaAlertsTextView);
			drivingAlertsTextView = (TextView) findViewById(R.id.drivingAlertsTextView);
			

			// Typeface
			editProfileTextView.setTypeface(typeFaceGothamBook);
			locationAlertsTextView.setTypeface(typeFaceGothamBook);
			socialMediaAlertsTextView.setTypeface(typeFaceGothamBook);
			drivingAlertsTextView.setTypeface(typeFaceGothamBook);
			cubNameTextView.setTypeface(typeFaceGothamBold);

			// Image Buttons
			buttonContainer = (FrameLayout) findViewById(R.id.buttonContainer);
			buttonContainerLinearLayout = (LinearLayout) findViewById(R.id.buttonContainerLinearLayout);
			leftBottomImageButton = (ImageButton) findViewById(R.id.leftBottomImageButton);
			rightBottomImageButton = (ImageButton) findViewById(R.id.rightBottomImageButton);
			leftBottomButtonTextView = (TextView) findViewById(R.id.leftBottomButtonTextView);
			rightBottomButtonTextView = (TextView) findViewById(R.id.rightBottomButtonTextView);
			leftBottomButtonTextView.setTypeface(typeFaceGothamMedium);
			rightBottomButtonTextView.setTypeface(typeFaceGothamMedium);
			// Called before visibility is set so the delete button is prepared whichever container
			// ends up visible.
			setupDeleteBottomButton();
			if(isFromThanksYou){
				// INVISIBLE hides a container but keeps its space, so the two overlapping
				// containers do not shift the layout when swapped.
				buttonContainer.setVisibility(FrameLayout.INVISIBLE);
				buttonContainerLinearLayout.setVisibility(LinearLayout.VISIBLE);
			}
			else{
				buttonContainer.setVisibility(FrameLayout.VISIBLE);
				buttonContainerLinearLayout.setVisibility(LinearLayout.INVISIBLE);
			}
		}
		
		
		/**
		 * Calls the deleteAccount service for one user and role on the caller's thread; returns
		 * true only for a non-null reply with status success. Every path also sends a handler
		 * message: 3 after success, 1 otherwise, so the progress dialog is always dismissed.
		 */
		private boolean deleteSelectedCub(int theCubId, int theRole) {
			try {
				if (aUtil.isInternetConnected()) {
					String aMainServerUrl = aUtil.getWebServiceUrl();
					// If getWebServiceUrl returns null, concatenation yields
					// "null/users/deleteAccount", which has no protocol; URL throws
					// MalformedURLException, handled below with message 1.
					URL aWebServiceUrl = new URL(aMainServerUrl+ "/users/deleteAccount");
					JSONObject aReqJson = new JSONObject();
					aReqJson.put("userId", theCubId);
					aReqJson.put("userRole", theRole);

					JSONObject aResponseJson = WSUtil.callRestWS(this, aWebServiceUrl.toString(), aReqJson);
					// The null check comes first so a missing reply reaches the else branch
					// instead of throwing.
					if (aResponseJson != null && aResponseJson.getString("status").equals("success")) {
						// Local app data for the cub is removed only after the server confirms the
						// delete.
						aUtil.deleteCubInAppVariables(this, theCubId);
						// Dismiss progress and close this screen
						itsProgressBarHandler.sendEmptyMessage(3);
						return true;
					} else {
						itsProgressBarHandler.sendEmptyMessage(1);
						return false;
					}
				} else {
					ToastMsgUtil.showMessage("Connection error", this);
					itsProgressBarHandler.sendEmptyMessage(1);
					return false;
				}
			} catch (MalformedURLException theMalformedURLException) {
				EasyTracker.getTracker().trackException(theMalformedURLException.getMessage(), false);
				theMalformedURLException.printStackTrace();
				itsProgressBarHandler.sendEmptyMessage(1);
				return false;
			} catch (JSONException e) {
				EasyTracker.getTracker().trackException(e.getMessage(), false);
				e.printStackTrace();
				itsProgressBarHandler.sendEmptyMessage(1);
				return false;
			}
		}
		
		

		@Override
		protected void onResume() {
			super.onResume();
			// Runs on every return to the front, so name and avatar show changes made on other
			// screens.
			itsMamaBearUtil = new MamaBearUtil(this);
			// The stored name, so that an edit made in SettingsEditCubProfile shows on return.
			selectedCubName = itsMamaBearUtil.getCubName(itsSelectedCubUserId);
			itsCubPhoneImageMap = itsMamaBearUtil.getCubPhoneImageMap(itsSelectedCubPhone);
			// The map is keyed by phone number; a phone with no stored image gives null and keeps
			// the layout's default avatar.
			itsCubBitmapImage = itsCubPhoneImageMap.get(itsSelectedCubPhone);
			if(selectedCubName != null) {
			    cubNameTextView.setText(selectedCubName);
			}
			if(itsCubBitmapImage != null) { 
			    ViewGroup.LayoutParams aLayoutParams = cubAvatarImageView.getLayoutParams();
			    // Resize to the inherited profileWidth and profileHeight only when a real bitmap
			    // replaces the default.
			    aLayoutParams.width = profileWidth;
			    aLayoutParams.height = profileHeight;
			    cubAvatarImageView.setLayoutParams(aLayoutParams);
			    cubAvatarImageView.setImageBitmap(itsCubBitmapImage);
			}
		}
		
		@Override
		protected void onStart() {
			super.onStart();
			// Start the analytics tracking
			EasyTracker.getInstance().activityStart(this);
		}

		@Override
		protected void onRestart() {
			super.onRestart();
		}
		
		@Override
		protected void onPause() {
			super.onPause();
		}

		@Override
		protected void onStop() {
			// Matches activityStart in onStart, so each tracked visible period is closed.
			super.onStop();
			// Stop the analytics tracking
			EasyTracker.getInstance().activityStop(this);
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
		}
}
