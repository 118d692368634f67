/*
 * Lets a guardian view and edit the restricted words that trigger a Facebook alert for one cub,
 * and the guardians that alert notifies. onCreate reads the cub id, seeds the notify set with
 * mama's id and starts the load. run executes on a worker thread and picks the load or save
 * request from aActionType, which is set just before each thread starts. The load fills
 * itsassignedRestrictedWords and the guardian set, then posts to itsViewHandler to fill the text
 * field; the save splits the field into words, posts them and finishes the activity on success.
 */
package com.mimevo.mamabear.view.mama.settings.socialMedia;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.Util;
import com.mimevo.mamabear.util.WSUtil;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialMediaRestrictedWordsView extends BaseActivity implements Runnable{

	private ProgressDialog itsProgressDialog;
	private Intent itsIntent;
	private MamaBearUtil itsMamaBearUtil;
	private Util aUtil;
	private EditText restrictedEditText;
	private TextView saveTextView, restrictedTextView;
	/**
	 * Set from the loaded alertStatus; the save request sends 1 regardless of this value.
	 */
	private int itsAlertStatus = 0;
	private int aActionType;
	/**
	 * One of these is stored in aActionType before each worker thread starts, and run branches on
	 * it; the load's completion message also uses what 1.
	 */
	private final int GET_ALERT_ASSIGNMENT = 1;
	private final int SAVE_ALERT_ASSIGNMENT = 2;
	private String itsassignedRestrictedWords="";
	private HashMap<Integer, Integer> itsSelectedGuardianMap = new HashMap<Integer, Integer>();

	/**
	 * Read from the launching intent; sent as a plain value when loading and as a one-element
	 * array when saving.
	 */
	private Integer itsSelectedCubUserId;
	private boolean isNewCub=false;

	/**
	 * A TreeSet keeps the ids unique and sorted, so toString yields text such as [12, 40] that
	 * parses as a JSON array when saving.
	 */
	private Set<Integer> aGuardianIDs = new TreeSet<Integer>();

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views; the field is
	 * left empty for a cub with no assignment.
	 */
	private Handler itsViewHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == GET_ALERT_ASSIGNMENT) {
				if(!isNewCub) {
					restrictedEditText.setText(itsassignedRestrictedWords);
				} 
				loadCubGuardianDetails();
				itsProgressDialog.dismiss();
			}
		}
	};

	private Handler itsProgressBarHandler = new Handler() {
		public void handleMessage(Message theMessage) {
			// process incoming messages here
			if (theMessage.what == 1) {
				itsProgressDialog.dismiss();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Hide the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_media_restricted_words_view);
		EasyTracker.getInstance().setContext(this);

		itsIntent=getIntent();
		itsSelectedCubUserId = (Integer) itsIntent.getSerializableExtra("selectedCubUserId");
		aUtil = new Util(this);
		itsMamaBearUtil = new MamaBearUtil(this);
		/** Adding mama's userId by default */
		aGuardianIDs.add(Integer.parseInt(itsMamaBearUtil.getMamaUserId()));
		saveTextView = (TextView) findViewById(R.id.saveTextView);
		restrictedTextView = (TextView) findViewById(R.id.restrictedTextView);
		
		restrictedTextView.setTypeface(typeFaceGothamBold);
		saveTextView.setTypeface(typeFaceGothamBold);

		restrictedEditText = (EditText) findViewById(R.id.restrictedEditText);

		restrictedEditText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View arg0, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Consuming Enter on key down hides the keyboard and keeps a newline out of the
				// field.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(restrictedEditText.getWindowToken(), 0);
					handled = true;
				}
				return handled;
			}
		});

		saveTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveButtonAction();
			}
		});

		getAlertAssignmentsVal();
	}

	private void getAlertAssignmentsVal() {
		// The dialog is assigned before the thread starts so the handlers dismiss this instance.
		itsProgressDialog = ProgressDialog.show(this, "", "Please wait...", true);
		aActionType=GET_ALERT_ASSIGNMENT;// get alert assignment
		new Thread(this).start();
	}

	private void saveButtonAction() {
		itsProgressDialog = ProgressDialog.show(this, "", "Please wait...", true);
		String aErrorMsg = null;

		String aRestrictedWords = restrictedEditText.getText().toString();
		// Whitespace-only text passes this check; the save branch then finds no words, sends
		// nothing and just dismisses the dialog.
		if (aRestrictedWords == null || aRestrictedWords.length() == 0
				|| aRestrictedWords.equals("")) {
			aErrorMsg = "Please enter one or more restricted words!";
		} else if (aGuardianIDs.size() <= 0) {
			aErrorMsg = "Please select at least one guardian";
		}
		if (aErrorMsg != null) {
			itsProgressBarHandler.sendEmptyMessage(1);
			ToastMsgUtil.showMessage(aErrorMsg, SocialMediaRestrictedWordsView.this);
		} else {
			aActionType= SAVE_ALERT_ASSIGNMENT;
			Thread aThread = new Thread(this);
			aThread.start();
		}
	}

	public void run() {
		try {
			// With no connection, either action only shows a message and dismisses the dialog.
			if (!aUtil.isInternetConnected()) {
				ToastMsgUtil.showMessage("Please check your Internet connection!", this);
				itsProgressBarHandler.sendEmptyMessage(1);
			} else if (aActionType == GET_ALERT_ASSIGNMENT) {
				JSONObject aRequestJSON = new JSONObject();
				aRequestJSON.put("cubUserId", itsSelectedCubUserId);
				aRequestJSON.put("type", "FACEBOOK_RESTRICTED_WORDS");

				JSONObject aResponseJSON = WSUtil.callRestWS(this, aUtil.getWebServiceUrl()+"/userAlertAssignment/getAlerts", aRequestJSON);
				if (aResponseJSON != null && aResponseJSON.length() > 0 && aResponseJSON.getString("status").equals("success")) {
					if (aResponseJSON.has("restrictedWords")) {

						JSONArray aRestrictedWords = aResponseJSON.getJSONArray("restrictedWords");
						// Joins the words with comma and space, e.g. ["spam","hate"] becomes
						// "spam, hate", which the save parsing splits back into the same two
						// words.
						StringBuilder aWords = new StringBuilder();
						for (int i = 0; i < aRestrictedWords.length(); i++) {
							if(i > 0) {
								aWords.append(", ");
							}
							aWords.append(aRestrictedWords.getString(i));
						}
						itsassignedRestrictedWords = aWords.toString();

						// getInt and getJSONArray throw JSONException when the key is absent,
						// which lands in the catch below and leaves the field unfilled.
						itsAlertStatus = aResponseJSON.getInt("alertStatus");
						// loading notify to guardians
						JSONArray aSelectedGuardianArray = aResponseJSON.getJSONArray("notifyTo");
						for (int index = 0; index < aSelectedGuardianArray.length(); index++) {
							itsSelectedGuardianMap.put(aSelectedGuardianArray.getInt(index),aSelectedGuardianArray.getInt(index));
							// The guardians already notified stay notified when the words are saved.
							aGuardianIDs.add(aSelectedGuardianArray.getInt(index));
						}
					} else if (aResponseJSON.getString("status").equals("not_assigned")) {
						isNewCub=true;
					}
				}
				Logger.d(aResponseJSON.toString());
				// Posted after any non-null response, whatever its status, so the dialog closes
				// and the field shows what was loaded.
				itsViewHandler.sendEmptyMessage(1);

			} else if (aActionType == SAVE_ALERT_ASSIGNMENT) {

				// Each run of whitespace, newlines included, becomes one space, and both spaces and
				// commas separate words. For example "Bad Word,\nOther" gives ["bad","word","other"].
				String aRestrictedWords = restrictedEditText.getText().toString().replaceAll("\\s+"," ").toLowerCase();
				aRestrictedWords = aRestrictedWords.replaceAll("\\n", " ");
				JSONArray aWordsArray = new JSONArray();
				// Splits on spaces, then on commas, dropping empty pieces: "a,,b c" gives a, an
				// empty piece, b and c, and only a, b and c are sent.
				for (String aWrd : aRestrictedWords.split(" ")) {
					for (String aWord : aWrd.split(",")) {
						if (!aWord.equals("")) {
							aWordsArray.put(aWord);
						}
					}
				}
				// An empty word list skips the request entirely; only the dismissal below runs.
				if (aWordsArray.length() > 0) {
					JSONObject aRequestJSON = new JSONObject();
					aRequestJSON.put("type", "FACEBOOK_RESTRICTED_WORDS");
					aRequestJSON.put("alertStatus", 1);
					aRequestJSON.put("restrictedWords", aWordsArray);
					aRequestJSON.put("notifyTo", ((aGuardianIDs != null) ? new JSONArray(aGuardianIDs.toString()) : new JSONArray()));
					aRequestJSON.put("cubUserId", new JSONArray().put(itsSelectedCubUserId));
					JSONObject aResponseJSON = WSUtil.callRestWS(this, aUtil.getWebServiceUrl()+ "/userAlertAssignment/updateAlerts", aRequestJSON);
					Logger.d(aResponseJSON.toString());
					// On success the dialog is dismissed and the activity finishes; the dismissal
					// below is posted as well.
					if (aResponseJSON.getString("status").equals("success")) {
						ToastMsgUtil.showSuccessMessage("Your alert assignments saved successfully.", this);
						itsProgressBarHandler.sendEmptyMessage(1);
						finish();
					} else if (aResponseJSON.getString("status").equals("failure")) {
						ToastMsgUtil.showMessage("Failed to save alert assignment, please try again!", this);
					}
				}
				itsProgressBarHandler.sendEmptyMessage(1);
			}
		} catch (JSONException e) {
			EasyTracker.getTracker().trackException(e.getMessage(), false);
			Logger.e("Exception occurred while updating/retreiving fb restricted word alert assignments.", e);
			itsProgressBarHandler.sendEmptyMessage(1);
		} catch (Exception anE) {
			EasyTracker.getTracker().trackException(anE.getMessage(), false);
			Logger.e("Exception occurred while updating/retreiving fb restricted word alert assignments.", anE);
			itsProgressBarHandler.sendEmptyMessage(1);
		}
	}

	private void loadCubGuardianDetails() {
	}

	private void setMamaNameInLayout(Boolean isGuardianExists) {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so analytics records the span while the screen is
		// visible.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

}
