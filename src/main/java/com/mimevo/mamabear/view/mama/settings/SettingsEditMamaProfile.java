/*
 * Lets the user edit their own stored profile (name, phone, email, password, location tracking and
 * photo) and saves it to the server and to local storage. onCreate fills the fields from
 * MamaBearUtil. The save button shows a progress dialog and starts a worker thread that runs
 * run(). run() checks the input, calls MbServices.updateGuardian, writes the new values back
 * through MbServices' sibling MamaBearUtil and starts or stops LocationService. It signals
 * itsProgressBarHandler on the UI thread to close the dialog. When tracking is switched on while a
 * location provider is off, a settings prompt keeps the screen open until onActivityResult sees
 * the providers enabled.
 */
package com.mimevo.mamabear.view.mama.settings;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.LocationService;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.ImageUtil;
import com.mimevo.mamabear.util.LocationUtil;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.StringUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.UserUtil;
import com.mimevo.mamabear.util.Util;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The class is its own Runnable, so each save starts a new worker thread on this instance's run().
 */
public class SettingsEditMamaProfile extends BaseActivity implements  View.OnClickListener, Runnable{
	
	private EditText itsNameText;
	private EditText itsMobileText;
	private EditText itsEmailText;
	private EditText itsPasswordText;
	private EditText itsRePasswordText;
	/**
	 * Starts as the stored photo and is replaced by onActivityResult; when it is null, saving
	 * sends the default image instead.
	 */
	private Bitmap itsMamaBitmapImage;
	private ProgressDialog itsProgressDialog;
	private CheckBox itsTrackLocationCheckBox;
	private ImageButton itsPhotoButton;
	private TextView addPhotoTextView;
	/**
	 * Created in onCreate and passed to croppingPhotoImage on every activity result.
	 */
	private Dialog itsImageDialog=null;
	private MamaBearUtil itsMamaBearUtil;
	/**
	 * The single alert type that run() stores as the user's alert notifications.
	 */
	private final int PUSH_ALERT = 1;
	
	
	
	// UI thread handler to remove progress dialog
	private Handler itsProgressBarHandler = new Handler() {
    	@Override public void handleMessage(Message msg) {
    		if (msg.what == 1) {
				itsProgressDialog.dismiss();
			}
			if (msg.what == 2) {
				itsProgressDialog.dismiss();
				ToastMsgUtil.showSuccessMessage(getString(R.string.details_updated_succesfully), SettingsEditMamaProfile.this);
			}
    	}
    };
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must exist before initializeVariables, which reads every stored value from it to prefill
		// the form.
		itsMamaBearUtil = new MamaBearUtil(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signup_create_mama_temp);
		EasyTracker.getInstance().setContext(this);
		itsImageDialog = new Dialog(this,R.style.DialogSlideAnim);	
		
		// Initialize UI Components
		initializeVariables();
		setStylingForTextView();
		// Registered after initializeVariables, because that method runs setupSaveBottomButton
		// first.
		bottomImageButton.setOnClickListener(this);
		
		// Implement Capture photo
		itsPhotoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(SettingsEditMamaProfile.this);
				aDialogBuilder.setMessage(getString(R.string.photo_capture_header))
						.setCancelable(true)
						.setNegativeButton(getString(R.string.choose_from_library),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										final Intent aIntent = new Intent();
										aIntent.setType("image/*");
										aIntent.setAction(Intent.ACTION_GET_CONTENT);
										aIntent.addCategory(Intent.CATEGORY_OPENABLE);

										startActivityForResult(aIntent,
												ImageUtil.BROWSE_LIBRARY);
									}
								});

				final AlertDialog aAlertDialog = aDialogBuilder.create();
				aAlertDialog.show();
			}
		});
	}
	
	private void setStylingForTextView()
	{
		itsNameText.setTypeface(typeFaceGothamBook);
		itsMobileText.setTypeface(typeFaceGothamBook);
		itsEmailText.setTypeface(typeFaceGothamBook);
		itsPasswordText.setTypeface(typeFaceGothamBook);
		itsRePasswordText.setTypeface(typeFaceGothamBook);
		addPhotoTextView.setTypeface(typeFaceGothamBook);
	}
	
	private void initializeVariables()
	{
		setupTitle(getString(R.string.profile));
		setupSaveBottomButton();
		addPhotoTextView = (TextView) this.findViewById(R.id.addPhotoTextView);
		itsNameText = (EditText)this.findViewById(R.id.etSignupMamaName);
		itsMobileText = (EditText)this.findViewById(R.id.etSignupMamaMobile);
		itsEmailText = (EditText)this.findViewById(R.id.etSignupMamaEmail);
		itsPasswordText = (EditText)this.findViewById(R.id.etSignupMamaPassword);
		itsRePasswordText = (EditText)this.findViewById(R.id.etSignupMamaConfirmPassword);
		itsTrackLocationCheckBox = (CheckBox)this.findViewById(R.id.trackMyLocationCheckBox);
		itsPhotoButton = (ImageButton)this.findViewById(R.id.ibSignupCubPhoto);
		
		// Set editText with before values
		itsNameText.setText(itsMamaBearUtil.getMamaName());
		itsMobileText.setText(itsMamaBearUtil.getMamaPhone());
		itsEmailText.setText(itsMamaBearUtil.getMamaEmail());
		itsPasswordText.setText(itsMamaBearUtil.getMamaPassword());
		itsRePasswordText.setText(itsMamaBearUtil.getMamaPassword());
		itsTrackLocationCheckBox.setChecked(itsMamaBearUtil.getMamaTrackingStatus());
		// Sizes the photo button to the base class's profileWidth and profileHeight before the
		// stored photo is shown.
		ViewGroup.LayoutParams layoutParams = itsPhotoButton.getLayoutParams();  
        layoutParams.width = profileWidth; 
        layoutParams.height = profileHeight ;
        itsPhotoButton.setLayoutParams(layoutParams);
        itsPhotoButton.setImageBitmap(itsMamaBearUtil.getMamaPhoto());
        // Kept so that saving without choosing a new photo resends the current one.
        itsMamaBitmapImage = itsMamaBearUtil.getMamaPhoto(); 
	}
	
	/**
	 * Performs required action on clicking the different views 
	 */
	public void onClick(View v) 
	{
	    // Only the save button is handled here; the photo button has its own listener.
	    switch(v.getId())
	    {
		    case R.id.bottomImageButton :
		    	EasyTracker.getTracker().trackEvent(
						"UI Action", // category
						"Button Press", // action
						"Save Button (Edit Mama View)", // label
						1L); // value
		    	FlurryAgent.logEvent("Save Mama Profile");
		    	updateMamasProfileInfo();
		    	
		    	break;	    	
	    }
	  
	}
	
	// Fires up progress dialog to update mama profile
	private void updateMamasProfileInfo()
	{
		// The dialog is shown before the thread starts, and only a handler message closes it.
		itsProgressDialog = ProgressDialog.show(this, "", "Please wait...", true);
		Thread aThread = new Thread(this);
		aThread.start();
	}
	
	/**
	 * Updates the Mama's profile info 
	 */
	public void run()
	{
		try
		{
			String aErrorMsg = null;
			String aMamaName = itsNameText.getText().toString().trim();
			// Unlike the other fields, the phone number is not trimmed, so surrounding spaces
			// reach isValidPhoneNumber.
			String aMamaMobile = itsMobileText.getText().toString();
			String aMamaEmail = itsEmailText.getText().toString().trim();
			String aMamaPassword = itsPasswordText.getText().toString().trim();
			String aMamaConfirmPassword = itsRePasswordText.getText().toString().trim(); 
			boolean aMamaTrackLocation = itsTrackLocationCheckBox.isChecked();
			ArrayList<Integer> aSelectedAlert = new ArrayList<Integer>();
			boolean aIsPrompting = false;
			
			// Validating values before sending it to the server
			if(aMamaName.equals("") && aMamaMobile.equals(""))
			{
				aErrorMsg = getString(R.string.enter_all_req_fields);
			}
			else if(aMamaName.equals(""))
			{
				aErrorMsg = getString(R.string.enter_a_name);
			}
			else if(!StringUtil.isValidPhoneNumber(aMamaMobile))
			{
				aErrorMsg = getString(R.string.invalid_phone_number);
			}
			else if(!aMamaEmail.equals("") && UserUtil.isValidEmailAddress(aMamaEmail)==false)
			{
				aErrorMsg = getString(R.string.enter_valid_email);
			}
			else if(aMamaPassword.equals(""))
			{
				aErrorMsg = getString(R.string.provide_password);
			}
			else if(aMamaPassword.length()<6)
			{
				aErrorMsg = getString(R.string.provide_min_password);
			}
			else if(aMamaConfirmPassword.equals(""))
			{
				aErrorMsg = getString(R.string.confirm_password);
			}
			else if(!aMamaPassword.equals(aMamaConfirmPassword))
			{
				aErrorMsg = getString(R.string.passwords_dont_match);
			}
			
			// On a validation error nothing is sent or stored, and the screen stays open for
			// correction.
			if(null != aErrorMsg)
			{
				itsProgressBarHandler.sendEmptyMessage(1);
				ToastMsgUtil.showMessage(aErrorMsg, SettingsEditMamaProfile.this);
			}
			else
			{
				byte[] aAvatar;
				// With no photo, the default image bytes are sent.
				if(itsMamaBitmapImage == null)
				{
					aAvatar= ImageUtil.getDefaultImageByteArray(this);
				}
				else
				{
					aAvatar= ImageUtil.convertBitmapImageToByteArray(itsMamaBitmapImage);
				}
				MbServices aMbServices = new MbServices(SettingsEditMamaProfile.this);
				// The server update runs first. If it throws MamaBearServicesError, no local value
				// below is changed and the screen stays open.
				aMbServices.updateGuardian( Integer.parseInt(itsMamaBearUtil.getMamaUserId()), aMamaName
								,aMamaMobile, aMamaEmail, aMamaPassword, true, aMamaTrackLocation, aAvatar);
				
				
				String aAvatarStr;
				if(itsMamaBitmapImage == null)
				{
					aAvatarStr= ImageUtil.getDefaultImage(this);
				}
				else
				{
					aAvatarStr= ImageUtil.convertBitmapImageToString(itsMamaBitmapImage);
				}

				if (itsMamaBearUtil.getMamaTrackingStatus() != aMamaTrackLocation) {
					if (aMamaTrackLocation) {
						Logger.pms("Starting Location Service");
						// Returns true when a provider is off and the settings prompt was shown,
						// which keeps the screen open below.
						aIsPrompting = checkAndEnableProviders();
					} else {
						Logger.pms("Stopping Location Service");
						stopService(new Intent(SettingsEditMamaProfile.this,
								LocationService.class));
					}
				}
				
				itsMamaBearUtil.setMamaName(aMamaName);
				itsMamaBearUtil.setMamaPhone(aMamaMobile);
				itsMamaBearUtil.setMamaEmail(aMamaEmail);
				itsMamaBearUtil.setMamaPassword(aMamaPassword);
				itsMamaBearUtil.setMamaPhoto(aAvatarStr);
				itsMamaBearUtil.setMamaTrackingStatus(aMamaTrackLocation);
				
				aSelectedAlert.add(PUSH_ALERT);
				// The list [1] becomes the string "[1]", which parses to a JSONArray holding 1.
				final JSONArray aAlertNotificationArray = new JSONArray(aSelectedAlert.toString());
				itsMamaBearUtil.setMamaAlertNotifications(aAlertNotificationArray);
				// Message 2 closes the dialog and shows the success toast.
				itsProgressBarHandler.sendEmptyMessage(2);
				
				// With location off, the screen stays up behind the prompt until it is answered.
				if (!aIsPrompting)
					finish();
				
			}
		} 
		catch(MbServices.MamaBearServicesError exception)
		{	
			EasyTracker.getTracker().trackException(exception.getMessage(), false);
			Logger.e("Exception occurred while updating mama profile", exception);
			ToastMsgUtil.showMessage(getString(R.string.connection_error), this);
		}
		catch (JSONException exception) 
		{
			EasyTracker.getTracker().trackException(exception.getMessage(), false);
			Logger.e("Exception occurred while updating mama profile", exception);
			ToastMsgUtil.showMessage(getString(R.string.connection_error), this);
		} 	
		finally
		{
			// Runs on every path, so the dialog is also closed after validation errors and caught
			// exceptions.
			itsProgressBarHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Displays an dialog to help user enable gps_provider/network_provider if they are
	 * not enabled.
	 */
	private boolean checkAndEnableProviders(){
		try{
			boolean aIsGPSProviderEnabled = LocationUtil.isGpsEnabled(this);
			boolean aIsNetworkProviderEnabled = LocationUtil.isNetworkEnabled(this);
			if(aIsGPSProviderEnabled && aIsNetworkProviderEnabled)
				startService(new Intent(SettingsEditMamaProfile.this, LocationService.class));
			else if(!aIsGPSProviderEnabled && !aIsNetworkProviderEnabled)
			{
				enableLocationSettings(getString(R.string.alert_text));
			}
			else if(!aIsGPSProviderEnabled)
			{
				enableLocationSettings(getString(R.string.gps_alert_text));
			}
			else if(!aIsNetworkProviderEnabled)
			{
				enableLocationSettings(getString(R.string.network_alert_text));
			}
			return !(aIsGPSProviderEnabled && aIsNetworkProviderEnabled);
		}
		catch(Exception e)
		{
			Logger.e("Exception occurred while checking gps settings in SettingsEditMamaProfile", e);
		}
		return false;
	}
	
	private void enableLocationSettings(final String theAlertText) {
		// Posted to the UI thread because this can be called from the worker thread in run().
		runOnUiThread(new Runnable() { public void run() {
		final AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(SettingsEditMamaProfile.this);
		aDialogBuilder.setMessage(theAlertText)
		.setCancelable(false)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				Intent aCallGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				// Request code 1 is what onActivityResult checks to re-test the providers when the
				// user returns.
				startActivityForResult(aCallGPSSettingIntent,1);
			}
		});
		final AlertDialog aAlertDialog = aDialogBuilder.create();
		aAlertDialog.show();
		}});
	}
	
	/* Gets called by the file browser to get the result of selected picture */
	@Override protected void onActivityResult(int theRequestCode, int theResultCode, Intent theData) {
		super.onActivityResult(theRequestCode, theResultCode, theData);
		// 1 is the location settings opened by the prompt: start the service, or ask again.
		if (theRequestCode == 1 && !checkAndEnableProviders())
			finish();
		// Runs for every request code, including the settings one; the current bitmap is passed in
		// and the returned bitmap replaces it.
		itsMamaBitmapImage = croppingPhotoImage(theRequestCode,theResultCode,theData,mImageCaptureUri,itsPhotoButton,itsMamaBitmapImage,itsImageDialog,this);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}	

	/**
	 * Back closes the screen without saving any edits.
	 */
	@Override public void onBackPressed()
	{
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Called on every resume with the app id from Util.
		Settings.publishInstallAsync(this, Util.getFacebookAppId());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	
	

}
