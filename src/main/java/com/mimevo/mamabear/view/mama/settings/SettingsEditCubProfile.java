/*
 * Loads one cub's stored profile into an edit form, lets the user change name, phone, email,
 * colour, birth date and photo, then validates and saves the result on a background thread.
 * onCreate reads the cub id and phone from the intent. It marks every colour found in the cub
 * array as used, then fills the form, and filling the form frees the cub's own colour again. The
 * chosen colour is kept in a hidden text view and the birth date in three string fields, and run
 * reads both back when saving. The save button starts a Thread on this Runnable, which reports
 * failure or success to a Handler as message 1 or 2.
 */
package com.mimevo.mamabear.view.mama.settings;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.dto.User;
import com.mimevo.mamabear.util.CubColor;
import com.mimevo.mamabear.util.ImageUtil;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.StringUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.UserUtil;
import com.mimevo.mamabear.util.Util;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Activity for editing an existing cub's profile from the settings screen.
 */
public class SettingsEditCubProfile extends BaseActivity implements View.OnClickListener,Runnable {
	
	private EditText itsNameText;
	private EditText itsMobileText;
	private EditText itsEmailText;
	private ImageView itsRedIcon;
	private ImageView itsOrangeIcon;
	private ImageView itsBlueIcon;
	private ImageView itsGreenIcon;
	private ImageView itsYellowIcon;
	private TextView itsCubsColorText;
	private ImageButton itsPhotoButton;
	private EditText itsCubDobText;
	private Intent itsIntent;
	private Bitmap itsCubDisplayImage;
	private User itsSelectedCubUserObj;
	/**
	 * Maps a phone number to a cub bitmap; only the entry for itsSelectedCubPhone is ever read.
	 */
	private HashMap<String, Bitmap> itsCubPhoneImageMap;
	/**
	 * Filled from the "selectedCubUserId" extra, which must be present, because casting and
	 * unboxing a null Integer throws NullPointerException in onCreate.
	 */
	private int itsSelectedCubUserId =0;
	private String itsSelectedCubPhone ="";
	private Dialog itsImageDialog = null;
	private MamaBearUtil itsMamaBearUtil;
	private boolean isProfileEdit = false;
	private boolean isPhotoUploaded = false;
	/**
	 * Passed unchanged to croppingPhotoImage in onActivityResult.
	 */
	private Uri mImageCaptureUri = null;
	private JSONArray itsCubJsonArray = new JSONArray();
	/**
	 * Each flag is true while another cub holds that colour, and onClick refuses to select a
	 * colour whose flag is set. They start false so unboxing them never meets null.
	 */
	private Boolean isOrangeUsed = false;
	private Boolean isBlueUsed = false;
	private Boolean isYellowUsed = false;
	private Boolean isRedUsed = false;
	private Boolean isGreenUsed = false;
	private TextView itsColorLabel;
	private TextView itsDobLabel;
	private TextView addPhotoTextView;
	private ProgressDialog itsProgressDialog;
	
	/**
	 * Birth date parts with day and month padded to two digits and the year unpadded. They are
	 * written by setCubsProfileInfo, setDefaultDate or the date picker, and run joins them as
	 * year-month-day.
	 */
	String itsSelectedDobDay;
	String itsSelectedDobMonth;
	String itsSelectedDobYear;
	/**
	 * Passed to showDialog and matched in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		itsMamaBearUtil = new MamaBearUtil(this);
		// Shown before the layout exists and dismissed once the form has been filled.
		itsProgressDialog = ProgressDialog.show(this, "", "Please wait...", true);
		itsImageDialog = new Dialog(this, R.style.DialogSlideAnim);
		// Android only accepts window features requested before setContentView, so this call has
		// to stay above it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.signup_create_cub_temp);
		
		EasyTracker.getInstance().setContext(this);
		
		itsIntent = getIntent();
		itsSelectedCubUserId = (Integer)itsIntent.getSerializableExtra("selectedCubUserId");
		itsSelectedCubPhone = (String)itsIntent.getSerializableExtra("selectedCubPhoneNumber");
		// The image map is keyed by phone, so the same phone string is used to pick the display
		// bitmap out of it.
		itsCubPhoneImageMap = itsMamaBearUtil.getCubPhoneImageMap(itsSelectedCubPhone);
		itsCubDisplayImage = itsCubPhoneImageMap.get(itsSelectedCubPhone);
		
		// The views must be looked up before the styling and profile-filling calls below use them.
		initializeVariables();
		
		setStylingForTextView();
		
		// This must run before setCubsProfileInfo, whose setCubsColor clears the flag for the
		// cub's own colour. In the other order the cub's current colour would stay flagged, and
		// tapping it would show "already used".
		itsCubJsonArray = itsMamaBearUtil.getCubArray();
		setSelectableCubColors(itsCubJsonArray);
		
		bottomImageButton.setOnClickListener(this);
		itsOrangeIcon.setOnClickListener(this);
		itsRedIcon.setOnClickListener(this);
		itsGreenIcon.setOnClickListener(this);
		itsBlueIcon.setOnClickListener(this);
		itsYellowIcon.setOnClickListener(this);
		setCubsProfileInfo();
		itsProgressDialog.dismiss();
		
		// Resizes the photo button to the inherited profileWidth by profileHeight before the
		// current bitmap is shown in it.
		ViewGroup.LayoutParams layoutParams = itsPhotoButton.getLayoutParams();
		layoutParams.width = profileWidth;
		layoutParams.height = profileHeight;
		itsPhotoButton.setLayoutParams(layoutParams);
		
		itsPhotoButton.setImageBitmap(itsCubDisplayImage);
		
		itsPhotoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				isPhotoUploaded = true;
				// The dialog's one action asks any app that can open image content for a picture.
				// The result comes back to onActivityResult with request code
				// ImageUtil.BROWSE_LIBRARY.
				AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(SettingsEditCubProfile.this);
				aDialogBuilder.setMessage(getString(R.string.photo_capture_header))
							   .setCancelable(true)
							   .setNegativeButton(getString(R.string.choose_from_library), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface theDialog, int theId) {
										Intent aIntent = new Intent();
										aIntent.setType("image/*");
										aIntent.setAction(Intent.ACTION_GET_CONTENT);
										aIntent.addCategory(Intent.CATEGORY_OPENABLE);
										startActivityForResult(aIntent, ImageUtil.BROWSE_LIBRARY);
									}
								});
								AlertDialog aAlertDialog = aDialogBuilder.create();
								aAlertDialog.show();
							}
						});
						
		// The birth date field is not focusable, so a tap opens the date picker instead of the
		// keyboard.
		itsCubDobText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
				}
			});
						
						}
			
		@Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog = null;
			switch(id) {
			case DATE_DIALOG_ID:
			// set date picker as current date
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			dialog = new DatePickerDialog(this, datePickerListener, 
					year, month,day);
			break;
			}
			return dialog;
	}
				
	//it's private callback to handle date.
	private DatePickerDialog.OnDateSetListener datePickerListener = 
			new DatePickerDialog.OnDateSetListener() {
			// called when the user sets a date in the dialog
	public void onDateSet(DatePicker view, int selectedYear,
	int selectedMonth, int selectedDay) {
		// set selected day
		itsSelectedDobDay = String.valueOf(selectedDay  >= 1 && selectedDay <= 9? "0" +selectedDay :selectedDay); 
		// set selected month
		int actualMonth = selectedMonth+1;
		itsSelectedDobMonth = String.valueOf(actualMonth  >= 1 &&
				actualMonth <= 9? "0" +actualMonth : actualMonth);
		
		// set selected year
		itsSelectedDobYear =String.valueOf(selectedYear);
		
		// set seleted date to text view
		itsCubDobText.setText(new StringBuilder().append(itsSelectedDobMonth)
		.append("-").append(itsSelectedDobDay).append("-")
		.append(itsSelectedDobYear));
	}
};
	
	/**
	 * Sets the used flag for each cub's "cubColor" entry. Any exception, such as a missing key or
	 * a malformed entry, ends the loop, and flags set before that entry remain set.
	 */
	private void setSelectableCubColors(JSONArray itsCubArray) {
		try{
		for (int index=0; index<itsCubArray.length(); index++) {
			
			CubColor aColor = CubColor.getFromString(itsCubArray.getJSONObject(index).getString("cubColor"));
			switch (aColor) {
			
			case ORANGE:
				isOrangeUsed = true;
				break;
			case RED: 
				isRedUsed = true;
				break;
			case GREEN:
				isGreenUsed = true;
				break;
			case BLUE:
				isBlueUsed = true;
				break;
			case YELLOW: 
				isYellowUsed = true;
				break;
			}
			
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * typeFaceGothamBook comes from BaseActivity, and both labels and input fields use it.
	 */
	private void setStylingForTextView() {
		
		//Setting text styling
		itsColorLabel.setTypeface(typeFaceGothamBook);
		itsDobLabel.setTypeface(typeFaceGothamBook);
		addPhotoTextView.setTypeface(typeFaceGothamBook);
		
		itsNameText.setTypeface(typeFaceGothamBook);
		itsMobileText.setTypeface(typeFaceGothamBook);
		itsEmailText.setTypeface(typeFaceGothamBook);
		itsCubDobText.setTypeface(typeFaceGothamBook);
	}

	/**
	 * Sets the title and save button, then caches every view that later methods read or change.
	 */
	private void initializeVariables() {
		
		setupTitle(getString(R.string.settings_upper_case));
		setupSaveBottomButton();
		itsNameText = (EditText)findViewById(R.id.etSignupCubName);
		itsMobileText = (EditText)findViewById(R.id.etSignupCubMobile);
		itsEmailText = (EditText)findViewById(R.id.etSignupCubEmail);
		itsOrangeIcon = (ImageView)findViewById(R.id.ivSignupCubOrange);
		itsRedIcon = (ImageView)findViewById(R.id.ivSignupCubRed);
		itsGreenIcon = (ImageView)findViewById(R.id.ivSignupCubGreen);
		itsBlueIcon = (ImageView)findViewById(R.id.ivSignupCubBlue);
		itsYellowIcon = (ImageView)findViewById(R.id.ivSignupCubYellow);
		itsPhotoButton = (ImageButton)findViewById(R.id.ibSignupCubPhoto);
		itsCubDobText = (EditText)findViewById(R.id.etSignupAddCubDob);
		itsCubDobText.setFocusable(false);
		itsCubDobText.setClickable(true);
		itsColorLabel = (TextView)findViewById(R.id.tvSignupCubColor);
		// This hidden view holds the selected colour name. Colour clicks and setCubsProfileInfo
		// write it, and run validates it and sends it.
		itsCubsColorText = (TextView)findViewById(R.id.tvSignupCreateCubHidden);
		itsDobLabel = (TextView)findViewById(R.id.tvSignupCubDob);
		addPhotoTextView = (TextView)findViewById(R.id.addPhotoTextView);
		
	}
	
	@Override
	public void onClick(View theView) {

		switch(theView.getId()) {
		
		case R.id.bottomImageButton:{

			// Analytics events are sent before the save starts, so they fire even when validation
			// later fails.
			EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Save Button (Edit Cub View)", 1L);
			FlurryAgent.logEvent("Save Cub Profile");
			
			updateCubsProfileInfo();
			
			}	
			break;
			
		// The orange, red, green, blue and yellow cases follow the same pattern, differing only in
		// which icon is highlighted.
		case R.id.ivSignupCubOrange:
			if(!isOrangeUsed) {
				itsOrangeIcon.setImageResource(R.drawable.child_orange_selected);
				itsCubsColorText.setText(CubColor.ORANGE.toString());
				itsYellowIcon.setImageResource(R.drawable.child_yellow);
				itsRedIcon.setImageResource(R.drawable.child_red);
				itsGreenIcon.setImageResource(R.drawable.child_green);
				itsBlueIcon.setImageResource(R.drawable.child_blue);
			}
			else
			{
				ToastMsgUtil.showMessage("Color already used for another cub", this);
			}
			break;
			
			
		case R.id.ivSignupCubRed:
		if(!isRedUsed) {
			itsRedIcon.setImageResource(R.drawable.child_red_selected);
			itsCubsColorText.setText(CubColor.RED.toString());
			itsYellowIcon.setImageResource(R.drawable.child_yellow);
			itsOrangeIcon.setImageResource(R.drawable.child_orange);
			itsGreenIcon.setImageResource(R.drawable.child_green);
			itsBlueIcon.setImageResource(R.drawable.child_blue);
		}
		else
		{
			ToastMsgUtil.showMessage("Color already used for another cub", this);
		}
		break;
		
		case R.id.ivSignupCubGreen:
		if(!isGreenUsed) {
			itsGreenIcon.setImageResource(R.drawable.child_green_selected);
			itsCubsColorText.setText(CubColor.GREEN.toString());
			itsYellowIcon.setImageResource(R.drawable.child_yellow);
			itsRedIcon.setImageResource(R.drawable.child_red);
			itsOrangeIcon.setImageResource(R.drawable.child_orange);
			itsBlueIcon.setImageResource(R.drawable.child_blue);
		}
		else
		{
			ToastMsgUtil.showMessage("Color already used for another cub", this);
		}
		break;
		
		case R.id.ivSignupCubBlue:
		if(!isBlueUsed) {
			itsBlueIcon.setImageResource(R.drawable.child_blue_selected);
			itsCubsColorText.setText(CubColor.BLUE.toString());
			itsYellowIcon.setImageResource(R.drawable.child_yellow);
			itsRedIcon.setImageResource(R.drawable.child_red);
			itsGreenIcon.setImageResource(R.drawable.child_green);
			itsOrangeIcon.setImageResource(R.drawable.child_orange);
		}
		else
		{
			ToastMsgUtil.showMessage("Color already used for another cub", this);
		}
		break;
		
		case R.id.ivSignupCubYellow:
		if(!isYellowUsed) {
			itsYellowIcon.setImageResource(R.drawable.child_yellow_selected);
			itsCubsColorText.setText(CubColor.YELLOW.toString());
			itsOrangeIcon.setImageResource(R.drawable.child_orange);
			itsRedIcon.setImageResource(R.drawable.child_red);
			itsGreenIcon.setImageResource(R.drawable.child_green);
			itsBlueIcon.setImageResource(R.drawable.child_blue);
		}
		else
		{
			ToastMsgUtil.showMessage("Color already used for another cub", this);
		}
		break;
		}				
	}

	/**
	 * Fetches the cub by id and copies its fields into the form. The stored birth date uses
	 * yyyy-MM-dd, and it is shown as MM-dd-yyyy while also being split into the three date fields.
	 */
	private void setCubsProfileInfo() {
		itsSelectedCubUserObj = UserUtil.getSelectedCubObj(itsSelectedCubUserId, this);
		itsNameText.setText(itsSelectedCubUserObj.getName());
		itsEmailText.setText(itsSelectedCubUserObj.getEmail());
		itsMobileText.setText(itsSelectedCubUserObj.getPhone());
		itsCubsColorText.setText(itsSelectedCubUserObj.getColor());
		String cubColor = itsSelectedCubUserObj.getColor();
		Logger.c("Cub Color = <" + cubColor + ">");
		// Highlights the stored colour and clears its used flag so the cub may keep it.
		setCubsColor(CubColor.getFromString(cubColor));
		
		//Setting Cub's Date of birth in edit text view
		try {
		// An empty stored birth date falls back to today's date.
		if(itsSelectedCubUserObj.getDob().equals("")){
			setDefaultDate();
		}
		else
		{
			String aCubDob = itsSelectedCubUserObj.getDob();
			SimpleDateFormat aFormatter = new SimpleDateFormat("yyyy-MM-dd");
			Date aDate = aFormatter.parse(aCubDob);
			
			Calendar aCalendar = Calendar.getInstance();
			aCalendar.setTime(aDate);
			int year = aCalendar.get(Calendar.YEAR);
			int day = aCalendar.get(Calendar.DAY_OF_MONTH);
			// For a stored "2010-03-05", day 5 becomes "05" and month index 2 becomes "03", so the
			// field reads "03-05-2010" and the year field holds "2010".
			String actualDay = String.valueOf(day >= 1 && day <= 9 ? "0" + day : day);
			
			int month = aCalendar.get(Calendar.MONTH);
			int actualMonth = month+1;
			
			String aMonth = String.valueOf(actualMonth >= 1 && actualMonth <= 9 ? "0" + actualMonth : actualMonth);
			
			itsCubDobText.setText(new StringBuilder().append(aMonth).append("-")
					.append(actualDay).append("-").append(year));	
			
			itsSelectedDobDay = actualDay;
			itsSelectedDobMonth = aMonth;
			itsSelectedDobYear = String.valueOf(year);
		}
		}
		catch(ParseException theParseException) {
			theParseException.printStackTrace();
			setDefaultDate();
		}
	}
	
	/**
	 * Uses the same padding and display format as the stored-date path, with today's date.
	 */
	private void setDefaultDate() {
		Calendar aCalendar = Calendar.getInstance();
		int year = aCalendar.get(Calendar.YEAR);
		int day = aCalendar.get(Calendar.DAY_OF_MONTH);
		String actualDay = String.valueOf(day >= 1 && day <= 9 ? "0" + day : day);
		
		int month = aCalendar.get(Calendar.MONTH);
		int actualMonth = month+1;
		
		String aMonth = String.valueOf(actualMonth >= 1 && actualMonth <= 9 ? "0" + actualMonth : actualMonth);
		
		itsCubDobText.setText(new StringBuilder().append(aMonth).append("-")
				.append(actualDay).append("-").append(year));
		itsSelectedDobDay = actualDay;
		itsSelectedDobMonth = aMonth;
		itsSelectedDobYear = String.valueOf(year);
	}
	
	/**
	 * Highlights the icon for the cub's current colour, resets the other four, and clears that
	 * colour's used flag. A colour that matches no case leaves the icons and flags as they were.
	 */
	private void setCubsColor(CubColor theColor) {
		// for showing the icon of respective cub color
		switch (theColor) {
		
		case ORANGE:
			itsOrangeIcon.setImageResource(R.drawable.child_orange_selected);
			itsRedIcon.setImageResource(R.drawable.child_red);
			itsGreenIcon.setImageResource(R.drawable.child_green);
			itsBlueIcon.setImageResource(R.drawable.child_blue);
			itsYellowIcon.setImageResource(R.drawable.child_yellow);
			isOrangeUsed = false;
			break;
		case RED:
			itsOrangeIcon.setImageResource(R.drawable.child_orange);
			itsRedIcon.setImageResource(R.drawable.child_red_selected);
			itsGreenIcon.setImageResource(R.drawable.child_green);
			itsBlueIcon.setImageResource(R.drawable.child_blue);
			itsYellowIcon.setImageResource(R.drawable.child_yellow);
			isRedUsed = false;
			break;
		case GREEN:
			itsOrangeIcon.setImageResource(R.drawable.child_orange);
			itsRedIcon.setImageResource(R.drawable.child_red);
			itsGreenIcon.setImageResource(R.drawable.child_green_selected);
			itsBlueIcon.setImageResource(R.drawable.child_blue);
			itsYellowIcon.setImageResource(R.drawable.child_yellow);
			isGreenUsed = false;
			break;
		case BLUE:
			itsOrangeIcon.setImageResource(R.drawable.child_orange);
			itsRedIcon.setImageResource(R.drawable.child_red);
			itsGreenIcon.setImageResource(R.drawable.child_green);
			itsBlueIcon.setImageResource(R.drawable.child_blue_selected);
			itsYellowIcon.setImageResource(R.drawable.child_yellow);
			isBlueUsed = false;
			break;
		case YELLOW:
			itsOrangeIcon.setImageResource(R.drawable.child_orange);
			itsRedIcon.setImageResource(R.drawable.child_red);
			itsGreenIcon.setImageResource(R.drawable.child_green);
			itsBlueIcon.setImageResource(R.drawable.child_blue);
			itsYellowIcon.setImageResource(R.drawable.child_yellow_selected);
			isYellowUsed = false;
			break;
		}
	}

	@Override
	protected void onActivityResult(int theRequestCode, int theResultCode, Intent theData) {
		// handle result of pick image chooser
		super.onActivityResult(theRequestCode, theResultCode, theData);
		// The bitmap returned by the inherited croppingPhotoImage replaces itsCubDisplayImage, and
		// run encodes that bitmap when saving.
		itsCubDisplayImage = croppingPhotoImage(theRequestCode, theResultCode, theData, mImageCaptureUri, itsPhotoButton, itsCubDisplayImage, itsImageDialog,
				this);
	}
	
	/**
	 * The progress dialog is shown here on the UI thread, and run then executes on a new thread.
	 * The Handler dismisses the dialog in every outcome.
	 */
	private void updateCubsProfileInfo() {
		itsProgressDialog = ProgressDialog.show(SettingsEditCubProfile.this, "", "Please wait...", true);
		Thread aThread = new Thread(this);
		aThread.start();
	}
	
	@Override
	public void run() {
		User aUserObj = UserUtil.getSelectedCubObj(itsSelectedCubUserId, this);
		Util aUtil = new Util(this);
		String aErrorMsg = null;
		try {
			String aCubName = itsNameText.getText().toString().trim();
			String aCubMobile = itsMobileText.getText().toString();
			String aCubEmail = itsEmailText.getText().toString().trim();
			String aCubColor = itsCubsColorText.getText().toString().trim();
			
			if (aCubName.equals("") && aCubMobile.equals("") && aCubEmail.equals("")) {
				aErrorMsg = getString(R.string.enter_all_req_fields);
			} else if (aCubName.equals("")) {
				aErrorMsg = getString(R.string.enter_a_name);
			} else if (!StringUtil.isValidPhoneNumber(aCubMobile)) {
				aErrorMsg = getString(R.string.invalid_phone_number);
			} else if (!aCubEmail.equals("") && !UserUtil.isValidEmailAddress(aCubEmail)) {
				aErrorMsg = getString(R.string.enter_valid_email);
			} else if (aCubColor.equals("") || aCubColor.equals("white")) {
				aErrorMsg = getString(R.string.provide_valid_color);
			}
			// On a validation error, message 1 dismisses the progress dialog and the form stays
			// open for correction.
			if (aErrorMsg != null) {
				itsProgressBarHandler.sendEmptyMessage(1);
				ToastMsgUtil.showMessage(aErrorMsg, this);
			} else {
				// The same bitmap is encoded twice, as a string for the avatar on the User and as
				// bytes for the upload.
				String aUserAvatar = ImageUtil.convertBitmapImageToString(itsCubDisplayImage);
				byte[] aCubImageByteArr = ImageUtil.convertBitmapImageToByteArray(itsCubDisplayImage);
		
				User aUpdatedCubObj = new User();
				aUpdatedCubObj.setUserId(itsSelectedCubUserId);
				aUpdatedCubObj.setName(aCubName);
				aUpdatedCubObj.setPhone(aCubMobile);
				aUpdatedCubObj.setEmail(aCubEmail);
				aUpdatedCubObj.setColor(itsCubsColorText.getText().toString());
				aUpdatedCubObj.setPassword(itsMamaBearUtil.getMamaPassword());
				aUpdatedCubObj.setAvatar(aUserAvatar);
				// Joined as year-month-day, for example "2010-03-05", the same form that
				// setCubsProfileInfo parses.
				String aCubDob = itsSelectedDobYear + "-" + itsSelectedDobMonth+ "-" + itsSelectedDobDay;
				aUpdatedCubObj.setDob(aCubDob);
		
				MbServices services = new MbServices(this);
				// If updateChild throws, control jumps to the catch block. The local cub data is
				// updated and the screen closed only after this call returns normally.
				services.updateChild(itsSelectedCubUserId, itsMamaBearUtil.getMamaUserId(), aCubName, aCubMobile, aCubEmail, itsMamaBearUtil.getMamaPassword(), aCubDob, aUpdatedCubObj.getColor(), aCubImageByteArr);
		
				// aUserObj is the cub record read at the start of run, and it is passed together
				// with the edited record and the display image.
				aUtil.updateCubInAppVariables(aUserObj, aUpdatedCubObj, itsCubDisplayImage, this);
				
				// Message 2 dismisses the dialog and shows the success toast on the UI thread.
				itsProgressBarHandler.sendEmptyMessage(2);
				finish();
				}
			} 
		catch (Exception e) {
			// Any failure during the save, including encoding errors, shows the connection error
			// and is logged and reported to Crashlytics.
			itsProgressBarHandler.sendEmptyMessage(1);
			ToastMsgUtil.showMessage(getString(R.string.connection_error), this);
			Logger.e("Exception occurred while updating cub's profile", e);
			Crashlytics.logException(e);
			}
		}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, so
	 * handleMessage runs on the UI thread. It can then dismiss the dialog that run starts from the
	 * worker thread.
	 */
	private Handler itsProgressBarHandler = new Handler(){
		@Override
		public void handleMessage(Message theMessage) 
		{
			// Message 1 means validation or saving failed, and message 2 means success. Any other
			// value is ignored.
			if(theMessage.what == 1)
			{
				itsProgressDialog.dismiss();
			}
			if(theMessage.what == 2) {
				itsProgressDialog.dismiss();
				ToastMsgUtil.showSuccessMessage("Details Updated Successfully", SettingsEditCubProfile.this);
			}
		}
	};
	
	@Override
	protected void onStart()
	{
	    super.onStart();
	    // Paired with activityStop in onStop so analytics sees the visible span of this screen.
	    EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop()
	{
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Reports the app install to the Facebook SDK with the app's id on every resume.
		Settings.publishInstallAsync(this, Util.getFacebookAppId());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
}
