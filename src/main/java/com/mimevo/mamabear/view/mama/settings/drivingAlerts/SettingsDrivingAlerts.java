/*
 * Lets the user view and edit one cub's driving alerts: an on/off switch, a speed limit in MPH,
 * which cubs the setting applies to and which guardians are notified. onCreate reads the selected
 * cub from the launching intent, binds the views, puts the mama's id into the guardian selection
 * and starts a worker thread (run) that fetches the current assignment. The save button checks the
 * input and starts the same thread to post an update. itsActionType, set on the UI thread before
 * each thread starts, tells run which request to send and tells loadDrivingAlertsView how to
 * handle the reply. Replies return to the main thread through itsDrivingAlertsHandler, and
 * itsProgressBarHandler dismisses the progress dialog shown before each request.
 */
package com.mimevo.mamabear.view.mama.settings.drivingAlerts;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.CubColor;
import com.mimevo.mamabear.util.ImageUtil;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.Util;
import com.mimevo.mamabear.util.WSUtil;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDrivingAlerts extends BaseActivity implements View.OnClickListener, Runnable {
	
	private EditText itsDrivingAlertsText;
	private MamaBearUtil itsMamaBearUtil;
	/**
	 * Alerts on/off switch; a save sends its state as alertStatus 1 or 0, and a fetch sets it from
	 * the returned alertStatus.
	 */
	private CheckBox itsAletStatusCB;
	private JSONArray itsCubArray =  new JSONArray(); 
	private JSONArray itsGuardianArray =  new JSONArray(); 
	/**
	 * Selected cub ids, used as a set in which each key maps to itself; run() sends the values as
	 * the cubUserId array. A row click adds an id when checking and removes it when unchecking.
	 */
	private HashMap<Integer,Integer> itsSelectedCubMap = new HashMap<Integer, Integer>(); 
	/**
	 * Guardian ids to notify, also keyed to themselves; it starts with the mama user id and gains
	 * the notifyTo ids from a fetch, and nothing here removes entries.
	 */
	private HashMap<Integer,Integer> itsSelectedGuardianMap = new HashMap<Integer, Integer>(); 
	private int itsSelectedCubUserId;
	private String cubName;
	private TextView itsDrivingAlertsToggleTV;
	private TextView itsSpeedLimitTV;
	private TextView ItsApplyToTV;
	private TextView cubNameTextView;
	/**
	 * Either "getAlertAssignments" or "setAlertAssignments"; it is read both by run() and later by
	 * loadDrivingAlertsView, so the value at reply time decides how a reply is handled.
	 */
	private String itsActionType;
	private Intent itsIntent;
	private ImageButton childProfileImageButton;
	/**
	 * Shown at start and restored when a save finds the field empty; the "MPH" text is stripped
	 * before the value is sent.
	 */
	final static String defaultDrivingSpeed = "65 MPH";
	private LinearLayout applyToGuardian;
	private Bitmap itsCubBitmapImage;
	private String itsSelectedCubPhone = "";
	/**
	 * Maps phone number to cub bitmap; onCreate asks only for the selected cub's phone,
	 * loadCubGuardianDetails asks with "ALL".
	 */
	private HashMap<String, Bitmap> itsCubPhoneImageMap;
	private ProgressDialog itsProgressDialog;
	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle theSavedInstanceState) {		   
	    super.onCreate(theSavedInstanceState);		     
		itsMamaBearUtil = new MamaBearUtil(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_driving_alerts_temp);
        EasyTracker.getInstance().setContext(this);		
		itsIntent = getIntent();
		// The cast unboxes the extra into an int, so the intent must carry selectedCubUserId or
		// this throws a NullPointerException.
		itsSelectedCubUserId = (Integer)itsIntent.getSerializableExtra("selectedCubUserId");
		cubName = (String) itsIntent.getSerializableExtra("selectedCubName");
		itsSelectedCubPhone = (String)itsIntent.getSerializableExtra("selectedCubPhoneNumber");
		itsCubPhoneImageMap = itsMamaBearUtil.getCubPhoneImageMap(itsSelectedCubPhone);
		// Null when there is no image for that phone, in which case onResume leaves the profile
		// button as it is.
		itsCubBitmapImage = itsCubPhoneImageMap.get(itsSelectedCubPhone);
		initializeVariables();
		setStylingForTextView();
		loadCubAndGuardianDetails(this, applyToGuardian,itsSelectedCubMap, itsSelectedCubUserId);
		// Puts the mama id into the guardian selection, so a save passes the guardian check even
		// before a fetch reply arrives.
		loadGuardianDetails();
		bottomImageButton.setOnClickListener(this);
		applyToGuardian.setOnClickListener(this);
		itsDrivingAlertsText.setOnClickListener(this);
		// Default shown until the fetch started on the next line replies with a stored speed
		// limit.
		itsDrivingAlertsText.setText(defaultDrivingSpeed);
		// Runs last so that every view and listener exists before the reply handler updates them.
		getDrivingAlertAssignmentsVal();
	}
	
	
	
	/**
	 * Reads the guardian list and makes sure the mama's own id is selected as a guardian.
	 */
	private void loadGuardianDetails() {
		itsGuardianArray = itsMamaBearUtil.getGuardianArray();
		Boolean cubAvailable = true;
		Boolean multipleGuardians = true;
		Boolean guardianAvailable = true;
		if(itsGuardianArray.length() == 1){
			multipleGuardians = false;
		}
		if(itsGuardianArray.length() == 0){
			guardianAvailable = false;
		}
		
		setMamaNameInLayout(guardianAvailable);
		
	}
	
	/**
	 * Builds one apply_to_item row per cub into the applyToGuardian layout, with a colour-bordered
	 * photo, the name and a checkbox; the row for the selected cub starts checked and is entered
	 * into itsSelectedCubMap.
	 */
	private void loadCubGuardianDetails(){

		itsCubArray = itsMamaBearUtil.getCubArray();
		itsGuardianArray = itsMamaBearUtil.getGuardianArray();

		itsCubPhoneImageMap = itsMamaBearUtil.getCubPhoneImageMap("ALL");
		Boolean cubAvailable = true;
		Boolean multipleGuardians = true;
		Boolean guardianAvailable = true;

		if(itsCubArray.length() == 1){
			cubAvailable = false;
		}
		if(itsGuardianArray.length() == 1){
			multipleGuardians = false;
		}
		if(itsGuardianArray.length() == 0){
			guardianAvailable = false;
		}
		try {
			for(int i=0;i<itsCubArray.length();i++){
				String aCubName = itsCubArray.getJSONObject(i).getString("cubName");
				final int aCubUserId = itsCubArray.getJSONObject(i).getInt("cubUserId");
				final String aCubPhone = itsCubArray.getJSONObject(i).getString("cubPhoneNumber");
				LayoutInflater inflater = getLayoutInflater();
				View contentsView = inflater.inflate(R.layout.apply_to_item, null);
				ImageView applyToImageView = (ImageView)contentsView.findViewById(R.id.applyToImageView);				
				TextView applyToTextView = (TextView) contentsView.findViewById(R.id.applyToTextView);
				final CheckBox applyToCheckBox = (CheckBox) contentsView.findViewById(R.id.applyToCheckBox);
				Bitmap aCubImageBitmap = itsCubPhoneImageMap.get(aCubPhone);
				Drawable itsCubDisplayImage = new BitmapDrawable(getResources(), ImageUtil.setBorderForBitmap(this,aCubImageBitmap,CubColor.getFromString(itsCubArray.getJSONObject(i).getString("cubColor"))));
				applyToImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				applyToImageView.setImageDrawable(itsCubDisplayImage);
				// The image view and the checkbox both take the cub user id as their view id,
				// while the text view takes the loop index i.
				applyToImageView.setId(aCubUserId);
				applyToTextView.setId(i);
				applyToTextView.setText(aCubName);
				applyToTextView.setTypeface(typeFaceHelveticaNeueBold);
				applyToCheckBox.setId(aCubUserId);
				if(aCubUserId==itsSelectedCubUserId){
					applyToCheckBox.setChecked(true);
					itsSelectedCubMap.put(itsSelectedCubUserId,itsSelectedCubUserId);
				}
				// A click anywhere on the row toggles its checkbox and keeps itsSelectedCubMap in
				// step; each listener captures its own final aCubUserId and checkbox.
				contentsView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View theView) {
						if(applyToCheckBox.isChecked()){
							applyToCheckBox.setChecked(false);
							if(itsSelectedCubMap.containsKey(aCubUserId))
								itsSelectedCubMap.remove(aCubUserId);
						}
						else{
							applyToCheckBox.setChecked(true);
							itsSelectedCubMap.put(aCubUserId,aCubUserId);
						}
					}
				});
				applyToGuardian.addView(contentsView);
			}			
		} catch (JSONException jscube) {
		}catch(Exception e) {
		}
		setMamaNameInLayout(guardianAvailable);
	}

	
	private void setMamaNameInLayout(Boolean theIsGuardianAvailable){
		// Integer.parseInt throws NumberFormatException if the stored mama id is not numeric.
		final int aMamaUserId =  Integer.parseInt(itsMamaBearUtil.getMamaUserId());
		itsSelectedGuardianMap.put(aMamaUserId,aMamaUserId);
	}

	private void setStylingForTextView() {
		itsDrivingAlertsToggleTV.setTypeface(typeFaceGothamBold);
		itsSpeedLimitTV.setTypeface(typeFaceGothamBold);
		ItsApplyToTV.setTypeface(typeFaceGothamBold);
		cubNameTextView.setTypeface(typeFaceGothamBold);
		cubNameTextView.setText(cubName);
	}

	/**
	 * initialize variables 
	 */
	private void initializeVariables() {
		setupTitle(getString(R.string.driving));
		setupSaveBottomButton();
		applyToGuardian = (LinearLayout)findViewById(R.id.llSettingsDrivingGuardianAlert);
		itsDrivingAlertsToggleTV = (TextView)findViewById(R.id.tvSettingsDrivingAlertsCheck);
		itsSpeedLimitTV = (TextView)findViewById(R.id.tvSettingsDrivingSpeedLimit);
		ItsApplyToTV = (TextView)findViewById(R.id.tvSettingsDrivingApplyto);
		itsDrivingAlertsText = (EditText)findViewById(R.id.etDrivingSpeed);
		itsAletStatusCB = (CheckBox)findViewById(R.id.cbSettingsDrivingAlerts);
		cubNameTextView = (TextView) findViewById(R.id.cubNameTextView);
		childProfileImageButton = (ImageButton) findViewById(R.id.childProfileImageButton);
	}


	/**
	 * click events implementation 
	 *  
	 */
	public void onClick(View theView) {
		// Dispatches on view id; the apply-to layout also uses this listener, but its id has no
		// case, so its clicks do nothing here.
		switch (theView.getId()) {
		case R.id.bottomImageButton:
			// Analytics events are recorded before the save starts.
			EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Save Button (Driving View)", 1L);
			FlurryAgent.logEvent("Save Driving Alert");
			//Saving driving Alert Values
			saveDrivingAlertAssignmentsVal();
			break;
		case R.id.etDrivingSpeed:
			// Clears the text, e.g. "65 MPH", so the user can type just a number.
			itsDrivingAlertsText.setText("");
			break;
		}
	}

	/**
	 * get Alert Assignment value
	 */
	private void getDrivingAlertAssignmentsVal(){
		
		itsActionType = "getAlertAssignments";
		 // Dismissed later through itsProgressBarHandler message 1, once the reply is handled or a
		 // connection error is shown.
		 itsProgressDialog = ProgressDialog.show(this, "",
                   "Please wait...", true); 
		 Thread aThread = new Thread(this);
		 aThread.start();
	}
	
	/**
	 *  Save Alert Assignment  value
	 */
	private void saveDrivingAlertAssignmentsVal(){
		
		 itsActionType = "setAlertAssignments";
		 itsProgressDialog = ProgressDialog.show(this, "",
                   "Please wait...", true); 
		String aErrorMsg = null;
		// Example: "55 MPH" becomes "55 " and then "55"; "-5 MPH" becomes "-5" and is rejected
		// below. Other text that is not negative or empty passes these checks unchanged.
		String aDrivingAlertsVal = itsDrivingAlertsText.getText().toString().replace("MPH","").trim();
		if(aDrivingAlertsVal.startsWith("-")){
			aErrorMsg = "Please provide a valid speed limit";
		}
		else if(aDrivingAlertsVal.equals("")){
			// The field is reset and the request goes ahead with 65; in this branch the cub and
			// guardian checks of the same else-if chain are not reached.
			itsDrivingAlertsText.setText(defaultDrivingSpeed);
		}
		else if(itsSelectedCubMap.size() == 0){
			aErrorMsg = "Please select atleast one cub" ;
		}
		else if(itsSelectedGuardianMap.size() == 0){
			aErrorMsg =  "Please select atleast one guardian" ;
		}
		if(aErrorMsg!=null){
			// No thread will start, so the dialog shown above is dismissed here.
			itsProgressBarHandler.sendEmptyMessage(1);
			ToastMsgUtil.showMessage(aErrorMsg, this);
		}else{
			Thread aThread = new Thread(this);
			aThread.start();
		}
	}
	

	/**
	 * driving alerts calls 
	 */
	public void run() {
		Util aUtil = new Util(this);
		try {
			// Without a connection or server URL a toast is shown and the dialog dismissed, with
			// no request sent.
			if (aUtil.isInternetConnected()) {
				String aMainServerUrl = aUtil.getWebServiceUrl();
				if (aMainServerUrl != null) {
					JSONObject aRequestJson = new JSONObject();

					if (itsActionType.equals("getAlertAssignments")) {
						// The fetch asks for the assignment of the single selected cub only.
						aRequestJson.put("cubUserId", itsSelectedCubUserId);
						aRequestJson.put("type", "DRIVING");
						JSONObject aResponseJson = WSUtil
								.callRestWS(
										this,
										(aMainServerUrl + "/userAlertAssignment/getAlerts"),
										aRequestJson);
					// The reply is posted to the main thread even when it is null, where it is
					// shown as a connection error.
					Message aResponseMessage = itsDrivingAlertsHandler.obtainMessage();
					aResponseMessage.obj = aResponseJson;
					itsDrivingAlertsHandler.sendMessage(aResponseMessage);
					} else {
						int aAlertStatus;
						boolean alertCbStatus = itsAletStatusCB.isChecked();
						if (alertCbStatus) { 
							aAlertStatus = 1;}
						else { 
							aAlertStatus = 0;}

						JSONArray aGuardianArray = new JSONArray();
						// Copies the map values, which equal their keys, into JSON arrays for the
						// request.
						Iterator<Integer> guardianiterator = itsSelectedGuardianMap.keySet().iterator();
						while (guardianiterator.hasNext()) {
							aGuardianArray.put(itsSelectedGuardianMap.get(guardianiterator.next()));
						}
						JSONArray aCubArray = new JSONArray();
						Iterator<Integer> cubIterator = itsSelectedCubMap.keySet().iterator();
						while (cubIterator.hasNext()) {
							aCubArray.put(itsSelectedCubMap.get(cubIterator.next()));
						}

						aRequestJson.put("type", "DRIVING");
						aRequestJson.put("alertStatus", aAlertStatus);
						// Stripped the same way as in validation, e.g. "70 MPH" is sent as "70".
						aRequestJson.put("speedLimit",itsDrivingAlertsText.getText().toString().replace("MPH","").trim());
						// Unlike the fetch, the update sends cubUserId as an array of every
						// selected cub.
						aRequestJson.put("cubUserId", aCubArray);
						aRequestJson.put("notifyTo", aGuardianArray);
						JSONObject aResponseJson = WSUtil
								.callRestWS(
										this,
										(aMainServerUrl + "/userAlertAssignment/updateAlerts"),
										aRequestJson);
						Message aResponseMessage = itsDrivingAlertsHandler.obtainMessage();
						aResponseMessage.obj = aResponseJson;
						itsDrivingAlertsHandler.sendMessage(aResponseMessage);

					}

				} else {
					ToastMsgUtil.showMessage("Connection Error!",
							this);
					itsProgressBarHandler.sendEmptyMessage(1);
				}
			} else {
				ToastMsgUtil.showMessage("Connection Error!",
						this);
				itsProgressBarHandler.sendEmptyMessage(1);
			}
		} catch (JSONException theJsonException) {
			 // A failure while building the request is logged and printed; no message is posted to
			 // either handler.
			 EasyTracker.getTracker().trackException(theJsonException.getMessage(), false);
			theJsonException.printStackTrace();
		}
	}
	
	/**
	 * load driving Alerts  View 
	 * @param theResponseJson
	 */
	private void loadDrivingAlertsView(JSONObject theResponseJson){
		try {

			if (theResponseJson != null) {
				// "not_assigned" means nothing is stored yet: alerts default to on and the speed
				// field keeps its default.
				if ((theResponseJson.getString("status")).equals("not_assigned")){
					itsAletStatusCB.setChecked(true);
					itsProgressBarHandler.sendEmptyMessage(1);
				} else if ((theResponseJson.getString("status")).equals("success")) {
					if (itsActionType.equals("getAlertAssignments")) {
						int alertStatus = theResponseJson.getInt("alertStatus");
						// Values other than 0 and 1 leave the switch as it was.
						if (alertStatus == 1) {
							itsAletStatusCB.setChecked(true);
						} else if(alertStatus == 0){
							itsAletStatusCB.setChecked(false);
						}
						// Example: a speedLimit of "70 " is shown as "70 MPH".
						itsDrivingAlertsText.setText(theResponseJson.getString("speedLimit").trim() +" MPH");
						JSONArray aGuardianArray = theResponseJson.getJSONArray("notifyTo");
						// Adds each notifyTo id that is not yet selected; ids already present,
						// such as the mama's, are kept and none are removed.
						for (int i = 0; i < aGuardianArray.length(); i++) {
							if(!itsSelectedGuardianMap.containsKey(aGuardianArray.getInt(i))){			
								int aGuardianUserId =  aGuardianArray.getInt(i);
								itsSelectedGuardianMap.put(aGuardianUserId,aGuardianUserId);
							}
						}
					} else if(itsActionType.equals("setAlertAssignments")){
						// A successful update closes the screen; the dialog is dismissed just
						// after.
						finish();
					}
					
					itsProgressBarHandler.sendEmptyMessage(1);
				} else {
					// A failure or any other status
					ToastMsgUtil.showMessage("Connection Error!",
							this);
					itsProgressBarHandler.sendEmptyMessage(1);
				}
			} else {
				ToastMsgUtil.showMessage("Connection Error!",
						this);
				itsProgressBarHandler.sendEmptyMessage(1);
			}
		} catch (JSONException theJsonException) {
			EasyTracker.getTracker().trackException(theJsonException.getMessage(), false);
			itsProgressBarHandler.sendEmptyMessage(1);
			theJsonException.printStackTrace();
		}
	}

	/**
	 * Created when the activity is constructed, so it is bound to the main thread's looper. A null
	 * reply, from a request that failed, is shown as a connection error.
	 */
	private Handler itsDrivingAlertsHandler = new Handler() {
		@Override
		public void handleMessage(Message theMessage) {
			JSONObject aResponseJson = (JSONObject) theMessage.obj;
			loadDrivingAlertsView(aResponseJson);
		}
	};

	/**
	 * Validation, connection errors and reply handling all signal here, so the dialog is always
	 * dismissed on the main thread.
	 */
	private Handler itsProgressBarHandler = new Handler() {
		@Override
		public void handleMessage(Message theMessage) {
			// 1 dismisses the progress dialog
			if (theMessage.what == 1) {
					itsProgressDialog.dismiss();
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		// Back closes the screen without saving; only the save button sends an update.
		finish();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Reports the app install to the Facebook SDK on each resume, using the app id from Util.
		Settings.publishInstallAsync(this, Util.getFacebookAppId());
		if(this.itsCubBitmapImage!=null){
			// The button is resized to the profile width and height before the cub's bitmap is
			// set.
			ViewGroup.LayoutParams layoutParams = childProfileImageButton.getLayoutParams();
			layoutParams.width = profileWidth;
			layoutParams.height = profileHeight;
			childProfileImageButton.setLayoutParams(layoutParams);
			childProfileImageButton.setImageBitmap(this.itsCubBitmapImage);
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics sees when the screen is visible.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

}
