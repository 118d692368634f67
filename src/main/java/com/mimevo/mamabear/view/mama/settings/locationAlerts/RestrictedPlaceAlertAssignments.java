/*
 * Android screen for creating or editing a restricted-place location alert and choosing which cubs
 * it applies to. onCreate reads the alert and the cub selection from the intent, binds the views,
 * marks the mama and every guardian as recipients, and fills the fields. The activity is itself
 * the Runnable for its background threads, and two focus-out flags decide whether a run geocodes
 * the typed address or saves the alert. Background work reports to the UI thread through four
 * Handlers, which dismiss the progress dialog, show a toast, ask the user to confirm a geocoded
 * place, or return to SettingsLocationAlerts. Deletion runs on its own thread and ends the same
 * way.
 */
package com.mimevo.mamabear.view.mama.settings.locationAlerts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.Networking.Types.AlertDefinition;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.CubColor;
import com.mimevo.mamabear.util.GoogleLocation;
import com.mimevo.mamabear.util.ImageUtil;
import com.mimevo.mamabear.util.LocationUtil;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.Util;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity is the Runnable handed to new Thread by the address listeners and by save, so run()
 * must read the two focus-out flags to tell which job it was started for.
 */
public class RestrictedPlaceAlertAssignments extends BaseActivity implements Runnable{
	
	//declarations
	private LinearLayout applyToCub;
	private ImageButton deleteImageButton;	
	private EditText restrictedPlaceNameEditText;
	private EditText restrictedPlaceAddressEditText;
	private String itsRestrictedPlaceNameVal = "";
	private String itsRestrictedPlaceAddressVal = "";
	private CheckBox itsRestrictedPlaceAlert;
	private TextView cubNameTextView;
	private TextView applyToHeaderTextView;
	private Intent itsIntent;
	private ImageView childProfileImageView;
	private MamaBearUtil itsMamaBearUtil;
	private HashMap<String, Bitmap> itsCubPhoneImageMap;
	private Bitmap itsCubBitmapImage;
	/**
	 * Sent as the alert id when updating the alert's own cub and used to delete the assignment;
	 * other selected cubs get id 0 instead.
	 */
	private int itsUserAlertAssignmentId = 0;
	private int itsAlertStatus = 0;
	private JSONArray itsCubArray = new JSONArray();
	private JSONArray itsGuardianArray = new JSONArray();	
	/**
	 * Both maps serve as sets: each key is a user id and its value is the same id, so run() can
	 * read a cub id back with get(key).
	 */
	private HashMap<Integer, Integer> itsSelectedCubMap;	
	private HashMap<Integer, Integer> itsSelectedGuardianMap;	
	private boolean isNew;
	private String itsSelectedCubPhone;
	private int itsSelectedCubUserId;
	/**
	 * While either flag is set, run() does a lookup instead of saving; only the Yes button of the
	 * location dialog or a failed name lookup clears both.
	 */
	private boolean isRestrictedAddressFocusOut = false;
	private boolean isRestrictedNameFocusOut = false;  
	/**
	 * The cub that owns the assignment being edited; for a new alert it is the cub chosen on the
	 * previous screen.
	 */
	private int cubUserId;
	private String selectedCubName;
	private ProgressDialog itsProgressDialog;
	/**
	 * Last geocoding result; the save path reuses it for the coordinates, and the name branch of
	 * run() shows it again without a new lookup.
	 */
	private GoogleLocation itsLocation = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initializing the mamaBearUtil object..
		itsMamaBearUtil = new MamaBearUtil(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_location_restricted_place_alert_assignments_temp);
		
		// Start EasyTracker
		EasyTracker.getInstance().setContext(this);
		
		//Get Intent
		itsIntent       = getIntent();
		// Unboxing these extras throws if the caller leaves one out, so the launching screen must
		// supply each of them, including isNew.
		itsUserAlertAssignmentId =   (Integer)itsIntent.getSerializableExtra("userAlertAssignmentId");
		itsSelectedCubUserId = (Integer)itsIntent.getSerializableExtra("selectedCubUserId");
		itsAlertStatus   = (Integer)itsIntent.getSerializableExtra("alertStatus");
		itsRestrictedPlaceNameVal = (String)itsIntent.getSerializableExtra("restrictedNameVal");
		itsRestrictedPlaceAddressVal = (String)itsIntent.getSerializableExtra("restrictedAddressVal");
		// These maps are filled in place later, so the intent must carry a non-null HashMap for
		// both.
		itsSelectedCubMap = (HashMap<Integer,Integer>)itsIntent.getSerializableExtra("selectedCubs");
		itsSelectedGuardianMap = (HashMap<Integer,Integer>)itsIntent.getSerializableExtra("selectedGuardians");
		itsSelectedCubPhone =   (String)itsIntent.getSerializableExtra("selectedCubPhoneNumber");
		selectedCubName = (String)itsIntent.getSerializableExtra("selectedCubName");
		isNew =   (Boolean)itsIntent.getSerializableExtra("isNew");
		
		// cubUserId is read from the intent only when editing; a new alert belongs to the cub
		// selected on the previous screen.
		if(!isNew)
			cubUserId =   (Integer)itsIntent.getSerializableExtra("cubUserId");
		else
			cubUserId = itsSelectedCubUserId;
		
		// Views must be bound before the loaders run, because they add rows to applyToCub and set
		// the checkbox and text fields.
		initializeVariables();
		setStylingForTextViews(); 
		loadCubAndGuardianDetails(this, applyToCub, itsSelectedCubMap, itsSelectedCubUserId);
		// Runs after the cub rows are built and fetches the guardian list again, so the recipient
		// map ends up with the mama and every guardian.
		loadGuardianDetails();
		loadValues();
	}
	
	
	
	/**
	 * Every alert goes to the mama and to all guardians; no guardian can be left out on this
	 * screen, so the guardian check in save only fails if this step did not run.
	 */
	private void loadGuardianDetails() {
		itsGuardianArray = itsMamaBearUtil.getGuardianArray();
		int aMamaUserId = Integer.parseInt(itsMamaBearUtil.getMamaUserId());
		itsSelectedGuardianMap.put(aMamaUserId, aMamaUserId);
		
		int aGuardianUserId = 0;
		for (int i = 0; i < itsGuardianArray.length(); i++) {
			try {
				// If a row fails to parse, the id from the previous row (0 for the first row) is
				// put again, and the loop moves on.
				aGuardianUserId = itsGuardianArray.getJSONObject(i).getInt("guardianUserId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			itsSelectedGuardianMap.put(aGuardianUserId, aGuardianUserId);
		}	
	}

	private void loadValues() {
		// Only status 1 checks the box; any other value, including the default 0, leaves it
		// unchecked.
		if(itsAlertStatus == 1)
			itsRestrictedPlaceAlert.setChecked(true);
		else
			itsRestrictedPlaceAlert.setChecked(false);
		
		restrictedPlaceNameEditText.setText(itsRestrictedPlaceNameVal);
		restrictedPlaceAddressEditText.setText(itsRestrictedPlaceAddressVal);
		
	}



	/**
	 * Builds one tappable row per cub (bordered photo, name, checkbox) inside applyToCub and keeps
	 * itsSelectedCubMap in step with the checkboxes, then adds the mama and guardians as
	 * recipients the same way loadGuardianDetails does.
	 */
	private void loadCubGuardianDetails() { 
		itsCubArray = itsMamaBearUtil.getCubArray();
		itsGuardianArray = itsMamaBearUtil.getGuardianArray();
		itsCubPhoneImageMap = itsMamaBearUtil.getCubPhoneImageMap("ALL");
		
		try {
			// Any exception inside this loop is swallowed, so the rows built so far stay on screen
			// and the remaining cubs get no row.
			for (int i = 0; i < itsCubArray.length(); i++) {

				String aCubName =  itsCubArray.getJSONObject(i).getString("cubName");
				final int aCubUserId = itsCubArray.getJSONObject(i).getInt("cubUserId");
				String aCubPhone =  itsCubArray.getJSONObject(i).getString("cubPhoneNumber");

				LayoutInflater inflater = getLayoutInflater();				
				final View contentsView = inflater.inflate(R.layout.apply_to_item, null);

				ImageView applyToImageView = (ImageView) contentsView.findViewById(R.id.applyToImageView);
				TextView applyToTextView = (TextView) contentsView.findViewById(R.id.applyToTextView);
				final CheckBox applyToCheckBox = (CheckBox) contentsView.findViewById(R.id.applyToCheckBox);
				
				Bitmap aCubImageBitmap = itsCubPhoneImageMap.get(aCubPhone);
				// The photo is looked up by the cub's phone number and framed in the cub's colour.
				Drawable itsCubDisplayImage = new BitmapDrawable(getResources(), ImageUtil.setBorderForBitmap(this, aCubImageBitmap, CubColor.getFromString(itsCubArray.getJSONObject(i).getString("cubColor"))));
	
				applyToImageView.setScaleType(ScaleType.FIT_CENTER);
				applyToImageView.setImageDrawable(itsCubDisplayImage);
				// Both the photo and the checkbox take the cub user id as their view id, while the
				// name view takes the row index.
				applyToImageView.setId(aCubUserId);

				applyToTextView.setId(i);
				applyToTextView.setText(aCubName);
				applyToTextView.setTypeface(typeFaceHelveticaNeueBold);
				
				applyToCheckBox.setId(aCubUserId);

				// The cub this screen was opened for starts checked and is added to the selection
				// even if the intent's map lacked it.
				if(aCubUserId == itsSelectedCubUserId) {
					applyToCheckBox.setChecked(true);
					itsSelectedCubMap.put(itsSelectedCubUserId, itsSelectedCubUserId);
				}

				// The whole row toggles the checkbox, so the selection map is changed only here
				// and never through the checkbox's own listener.
				contentsView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(applyToCheckBox.isChecked()) { // previously selected
							applyToCheckBox.setChecked(false);
							if(itsSelectedCubMap.containsKey(aCubUserId))
								itsSelectedCubMap.remove(aCubUserId);
						} else { // previously not selected
							applyToCheckBox.setChecked(true);
							itsSelectedCubMap.put(aCubUserId, aCubUserId);
						}
					}
				});

				applyToCub.addView(contentsView);	
			}

		} catch(JSONException e){
		} catch (Exception e){ }

		int aMamaUserId = Integer.parseInt(itsMamaBearUtil.getMamaUserId());
		itsSelectedGuardianMap.put(aMamaUserId, aMamaUserId);
		
		int aGuardianUserId = 0;
		for (int i = 0; i < itsGuardianArray.length(); i++) {
			try {
				aGuardianUserId = itsGuardianArray.getJSONObject(i).getInt("guardianUserId");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			itsSelectedGuardianMap.put(aGuardianUserId, aGuardianUserId);
		}
	}



	private void setStylingForTextViews() {
	}



	/**
	 * Binds the views and wires every listener: the keyboard and focus events that start an
	 * address lookup, the save button, and the delete confirmation.
	 */
	private void initializeVariables() {
		setupTitle(getString(R.string.restricted_place));
		setupSaveBottomButton();
		
		cubNameTextView = (TextView) findViewById(R.id.cubNameTextView);			
		applyToHeaderTextView = (TextView) findViewById(R.id.applyToHeaderTextView);
		
		cubNameTextView.setTypeface(typeFaceGothamBold);
		applyToHeaderTextView.setTypeface(typeFaceGothamBold);
			
		childProfileImageView = (ImageView) findViewById(R.id.childProfileImageView);
		deleteImageButton = (ImageButton) findViewById(R.id.deleteImageButton);		
		restrictedPlaceNameEditText = (EditText) findViewById(R.id.restrictedPlaceNameEditText);		
		restrictedPlaceAddressEditText = (EditText) findViewById(R.id.restrictedPlaceAddressEditText);
		itsRestrictedPlaceAlert = (CheckBox)findViewById(R.id.cbSettingsLocationRestrictedPlaceAlertAssignmentCubAlerts );	
		applyToCub = (LinearLayout) findViewById(R.id.applyToLinearLayout);
		
		// Next on the name field only marks a name lookup and moves focus; the lookup itself
		// starts when the address field later loses focus or gets Done.
		restrictedPlaceNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					
					isRestrictedNameFocusOut = true;
					restrictedPlaceAddressEditText.requestFocus();
					
					return true;
				} 
				return false;
			}
		});
		
		
		// Done clears the name flag so run() takes the address branch, hides the keyboard and
		// shows a progress dialog that the run dismisses.
		restrictedPlaceAddressEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					
					isRestrictedNameFocusOut = false;
					isRestrictedAddressFocusOut = true;					
					InputMethodManager inputManager = (InputMethodManager)
	                getSystemService(Context.INPUT_METHOD_SERVICE);

					inputManager.hideSoftInputFromWindow(
							RestrictedPlaceAlertAssignments.this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS
					);
					
					RestrictedPlaceAlertAssignments.this.itsProgressDialog = ProgressDialog.show(RestrictedPlaceAlertAssignments.this, "", "Please wait...", true);
					Thread aThread = new Thread(RestrictedPlaceAlertAssignments.this);
					aThread.start();
					
					return true;
				} 
				return false;
			}
		});
		
		// Losing focus also starts a run, without a progress dialog; if the name flag is still
		// set, run() takes the name branch instead of geocoding.
		restrictedPlaceAddressEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					isRestrictedAddressFocusOut = true;
					Thread aThread = new Thread(RestrictedPlaceAlertAssignments.this);
					aThread.start();
				}
			}
		});
			
		bottomImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// EasyTracker Track the button press.
				EasyTracker.getTracker().trackEvent("UI Action","Button Press","Done Button (Restricted Place Alert Assignment View)",1L);
				FlurryAgent.logEvent("Save Restricted Place");
				saveRestrictedAlertAssignmentsVal();
			}
		});
		
		// A new alert has nothing on the server yet, so the delete button is hidden.
		if (isNew)
	    	deleteImageButton.setVisibility(View.INVISIBLE);
		
		// Deletion only starts after the user confirms in a dialog that cannot be cancelled; No
		// just shows a toast.
		deleteImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(RestrictedPlaceAlertAssignments.this);
				aDialogBuilder.setMessage(getString(R.string.delete_restricted_place_message))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface theDialog, int theId) {
						confirmDeletePlace();
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface theDialog, int theId) {
						ToastMsgUtil.showSuccessMessage(getString(R.string.delete_restricted_place_canceled), RestrictedPlaceAlertAssignments.this); 
					}
				});

				AlertDialog aAlertDialog = aDialogBuilder.create();
				aAlertDialog.show();
			}
		});
	}	
	
	/**
	 * Deletes the assignment on a background thread and, on success, returns to the alert list;
	 * the progress dialog is dismissed through the handler in every case.
	 */
	private void confirmDeletePlace() {
		itsProgressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
		Thread aThread = new Thread(new Runnable() {
			public void run() {
				// Server call to delete.
				try {
					MbServices aMbServices = new MbServices(RestrictedPlaceAlertAssignments.this);
					// Uses the owning cub and the assignment id from the intent; for a new alert
					// the button is hidden, so this path is not reached.
					aMbServices.deleteAlertDefinition(cubUserId, itsUserAlertAssignmentId);
					ToastMsgUtil.showSuccessMessage(getString(R.string.deleted_successfully), RestrictedPlaceAlertAssignments.this);
					itsProgressBarHandler.sendEmptyMessage(1);
					finishActivity();
				} catch (Exception e) {
					ToastMsgUtil.showMessage(getString(R.string.failed_to_delete_alert), RestrictedPlaceAlertAssignments.this);
				} finally {
					// Sends the dismiss message again after success; a repeated dismiss changes
					// nothing.
					itsProgressBarHandler.sendEmptyMessage(1);
				}
			} 
		});
		aThread.start();
	}
	
	/**
	 * Reopens the alert list with the same cub selected by passing the cub id, phone and name
	 * back, then closes this screen; back and both server paths end here.
	 */
	private void finishActivity(){
		Intent aIntent = new Intent(RestrictedPlaceAlertAssignments.this, SettingsLocationAlerts.class);
		aIntent.putExtra("selectedCubUserId", itsSelectedCubUserId);
		aIntent.putExtra("selectedCubPhoneNumber", itsSelectedCubPhone);
		aIntent.putExtra("selectedCubName", selectedCubName);
		startActivity(aIntent);
		RestrictedPlaceAlertAssignments.this.finish(); 
	}
	
	
	/**
	 * Checks the fields in order and reports only the first problem: for example, an empty name
	 * hides a missing address, and an empty address hides an empty cub selection.
	 */
	private void saveRestrictedAlertAssignmentsVal() {
		itsProgressDialog = ProgressDialog.show(this, "", "Please wait...", true);
		String aErrorMsg = null;
		String aRestrictedname = restrictedPlaceNameEditText.getText().toString().trim();
		String aRestrictedAddress = restrictedPlaceAddressEditText.getText().toString().trim();
		
		if (aRestrictedname.equals("")) {
			aErrorMsg = "Please provide a restricted place";
		} else if (aRestrictedAddress.equals("")) {
			aErrorMsg = "Please provide a restricted address";
		} else if (itsSelectedCubMap.size() == 0) {
			aErrorMsg = "Please select at least one cub";
		} else if (itsSelectedGuardianMap.size() == 0) {
			aErrorMsg = "Please select at least one guardian";
		} 
		
		// Errors are shown through the handlers, which also removes the progress dialog that was
		// just shown.
		if (aErrorMsg != null) {
			itsProgressBarHandler.sendEmptyMessage(1);
			Message aMessage = itsToastHandler.obtainMessage();
			aMessage.obj = aErrorMsg;
			itsToastHandler.sendMessage(aMessage);
			return;
		}		
		// The run may still take a lookup branch instead of saving if a focus-out flag is set; the
		// location dialog then appears, and the user saves again after Yes.
		Thread aThread = new Thread(this);
		aThread.start();

	}

	/**
	 * Runs on a background thread and takes one branch: a name lookup when the name flag is set, a
	 * geocode when the address flag is set, otherwise a save of the alert to every selected cub.
	 */
	public void run() {
		Util aUtil = new Util(this);
		try {
			if (aUtil.isInternetConnected()) {
				// The name branch makes no lookup of its own: it offers the location already held,
				// or, when none is held, rejects the name and clears both flags.
				if( isRestrictedNameFocusOut) {
					if( restrictedPlaceNameEditText.getText().toString().trim() != null) {
						if(itsLocation != null)
							itsRestrictedPlaceAddressHandler.sendEmptyMessage(1);
						else {
							ToastMsgUtil.showMessage("Please provide a valid name", RestrictedPlaceAlertAssignments.this);
							isRestrictedAddressFocusOut = false;
							isRestrictedNameFocusOut = false;
						}
					} 
					itsProgressBarHandler.sendEmptyMessage(1);
				} else if (isRestrictedAddressFocusOut) {
					// Geocodes the trimmed address text; a result is shown for confirmation, and
					// the flags are cleared here either way, although the dialog's No button sets
					// the address flag again.
					itsLocation = LocationUtil.getExactAddress(restrictedPlaceAddressEditText.getText().toString().trim(), RestrictedPlaceAlertAssignments.this);
					if(itsLocation != null) {
						itsRestrictedPlaceAddressHandler.sendEmptyMessage(1);
					} else
						ToastMsgUtil.showMessage("Please provide a valid address", RestrictedPlaceAlertAssignments.this);
					isRestrictedAddressFocusOut = false;
					isRestrictedNameFocusOut = false;
					itsProgressBarHandler.sendEmptyMessage(1);
				}
				else {
					// Save branch: every selected cub gets a copy of the same name, address,
					// status and coordinates.
					AlertDefinition alert = new AlertDefinition();
					
					alert.id = itsUserAlertAssignmentId;
					alert.name = restrictedPlaceNameEditText.getText().toString().trim();
					alert.address = restrictedPlaceAddressEditText.getText().toString().trim();

					boolean alertCbStatus = itsRestrictedPlaceAlert.isChecked();
					if(alertCbStatus)
						alert.alertStatus = 1;
					else
						alert.alertStatus = 0;
					
					// Coordinates come from the last confirmed lookup when there is one, otherwise
					// from a fresh geocode of the address text, and fall back to 0.0, 0.0 when
					// that also finds nothing.
					if(itsLocation != null) {
						alert.latitude = (Double.parseDouble(itsLocation.getLat()));
						alert.longitude = (Double.parseDouble(itsLocation.getLng()));
					}
					else {
						itsLocation = LocationUtil.getExactAddress(alert.address, RestrictedPlaceAlertAssignments.this);
						if(itsLocation != null) {
							alert.latitude = (Double.parseDouble(itsLocation.getLat()));
							alert.longitude = (Double.parseDouble(itsLocation.getLng()));
						} else {
							alert.latitude = 0.0;
							alert.longitude = 0.0;
						}
					}
					
					MbServices aMbServices = new MbServices(this);
					// The first update keeps the existing assignment id for the alert's own cub, while
					// that cub is still selected.
					if (itsSelectedCubMap.containsKey(cubUserId))
						aMbServices.updateUserAlertAssignments(cubUserId, "RESTRICTED_PLACE", alert);
					
					// Example: editing assignment 42 of cub 7 with cubs 7 and 9 selected sends cub
					// 7 with id 42 above, then cub 9 here with id 0.
					Iterator<Integer> aIterator = itsSelectedCubMap.keySet().iterator();
					while (aIterator.hasNext()) {
						Integer aCubSelected = itsSelectedCubMap.get(aIterator.next());
						// Compares by value because the int cubUserId unboxes the Integer, so the
						// owning cub is skipped here after its update above.
						if(cubUserId != aCubSelected){
							// Once set to 0 the id stays 0, so each further cub is sent a new
							// assignment.
							alert.id = 0;
							aMbServices.updateUserAlertAssignments(aCubSelected, "RESTRICTED_PLACE", alert);
						}
					}
				
					// Reached only when every update succeeds; an exception stops the loop, cubs
					// already sent keep their update, and the screen stays open with a connection
					// error.
					itsRestrictedPlaceAlertsHandler.sendEmptyMessage(1);
				}
			} else {
				errorMessage();
			}

		} catch (Exception e) {
			// Any failure, including one during geocoding or a server update, is reported as a
			// connection error.
			errorMessage();
			e.printStackTrace();
			itsProgressBarHandler.sendEmptyMessage(1);
		}
	}

	/**
	 * Callable from the background thread because it only posts messages: one to dismiss the
	 * progress dialog and one with the toast text.
	 */
	private void errorMessage() {
		itsProgressBarHandler.sendEmptyMessage(1);
		Message aMessage = itsToastHandler.obtainMessage();
		aMessage.obj = "Connection Error!";
		itsToastHandler.sendMessage(aMessage);
	}

	/**
	 * Created with the activity on the main thread, so these handlers run their work on the UI
	 * thread for messages sent from background threads.
	 */
	private Handler itsToastHandler = new Handler() {
		@Override
		public void handleMessage(Message theMessage) {
			if (theMessage.obj != null) {
				displayErrorMessage(theMessage.obj.toString());
			}
		}
	};
	
	private Handler itsProgressBarHandler = new Handler() {
		@Override
		public void handleMessage(Message theMessage) {
			// the focus-out lookup can run before any progress dialog was shown
			if (theMessage.what == 1 && itsProgressDialog != null) {
				itsProgressDialog.dismiss();
			}
		}
	};
	
	/**
	 * Reads itsLocation when the message is handled, not when it was sent.
	 */
	private Handler itsRestrictedPlaceAddressHandler = new Handler() {
		@Override
		public void handleMessage(Message theMessage) {
			if (theMessage.what == 1) {
				showLocationDialog(itsLocation);
			}
		}
	};
	
	/**
	 * Any message ends the save: it dismisses the progress dialog and returns to the alert list.
	 */
	private Handler itsRestrictedPlaceAlertsHandler = new Handler() {
		@Override
		public void handleMessage(Message theMessage) {
		
		itsProgressBarHandler.sendEmptyMessage(1);
		finishActivity();
		}
	};
	
	/**
	 * Shows the text as a short custom toast at the top centre of the screen; it builds views, so
	 * it must be called on the UI thread, as both callers are.
	 */
	private void displayErrorMessage(String theTextMessage) {
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_error,(ViewGroup) findViewById(R.id.toast_error_messages));
		TextView text = (TextView) layout.findViewById(R.id.toastTextview_top);
		text.setText(theTextMessage);
		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}
	
	/**
	 * Yes copies the geocoded address into the fields and the activity's intent, and the place
	 * name too only after a name lookup. It then clears both flags so the next save goes through.
	 * No sets the address flag, so the next save looks the address up again instead of saving the
	 * rejected place.
	 */
	private void showLocationDialog(final GoogleLocation theLocation) {
		// The dialog cannot be cancelled, so one of the two buttons always decides the next state
		// of the flags.
		AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(RestrictedPlaceAlertAssignments.this);
		aDialogBuilder.setMessage("Do you mean: '" + theLocation.getAddress() +"' ?")
		.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface theDialog, int theId) {
				// dialog ok				
				
				if(isRestrictedNameFocusOut) {
					restrictedPlaceNameEditText.setText(theLocation.getAddressName());
					itsIntent.putExtra("restrictedNameVal", theLocation.getAddressName());
				}
				restrictedPlaceAddressEditText.setText(theLocation.getAddress());
				itsIntent.putExtra("restrictedAddressVal", theLocation.getAddress());
				
				isRestrictedAddressFocusOut = false;
				isRestrictedNameFocusOut = false;
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			// Shows the same invalid-address message used elsewhere and leaves the address text
			// unchanged.
			public void onClick(DialogInterface theDialog, int theId) {
				// dialog Cancel
				isRestrictedAddressFocusOut = true;
				displayErrorMessage("Please provide a valid address");
			}
		});
		AlertDialog aAlertDialog = aDialogBuilder.create();
		aAlertDialog.show();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Google Analytics
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Google Analytics
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Back goes through finishActivity so the list screen reopens with the same cub selected.
	 */
	@Override
	public void onBackPressed() {
		finishActivity();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reports the app install to the Facebook SDK each time the screen resumes.
		Settings.publishInstallAsync(this, Util.getFacebookAppId());
		// Fetches only the selected cub's image; if none comes back, the header keeps its default
		// picture and size.
		itsCubPhoneImageMap = itsMamaBearUtil.getCubPhoneImageMap(itsSelectedCubPhone);	
		itsCubBitmapImage = itsCubPhoneImageMap.get(itsSelectedCubPhone);
		
		if(selectedCubName != null)
			cubNameTextView.setText(selectedCubName);

		// The header photo is resized to the profile dimensions from the base activity before the
		// bitmap is set.
		if(itsCubBitmapImage != null){			
			ViewGroup.LayoutParams layoutParams = childProfileImageView.getLayoutParams();
			layoutParams.width = profileWidth;
			layoutParams.height = profileHeight;
			childProfileImageView.setLayoutParams(layoutParams);
			childProfileImageView.setImageBitmap(itsCubBitmapImage);			
		}
	}
	
	@Override
	protected void onPause() {	    	
		super.onPause();
		
	}
}
