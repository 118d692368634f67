/*
 * Handles the login screen: sign-in with an email or phone and a password, plus a forgot-password
 * request by phone number. The login button, the keyboard Go action and the dialog's Enter button
 * all set isForgotPasswordClicked and then call actionButtonClicked. That call shows a progress
 * dialog and runs this activity's run() on a new thread, where the flag picks the branch. A
 * successful login stores mama or cub properties based on the returned role and opens that role's
 * home screen. Every run ends by sending message 1 to itsHandler, which dismisses the dialog.
 */
package com.mimevo.mamabear.view.welcome;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.ConfigUtil;
import com.mimevo.mamabear.util.LocationUtil;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.UserUtil;
import com.mimevo.mamabear.util.Util;
import com.mimevo.mamabear.util.WSUtil;
import com.mimevo.mamabear.view.cub.CubMainActivity;
import com.mimevo.mamabear.view.mama.NewsView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginView extends BaseActivity implements Runnable {

  EditText itsPasswordText;
  EditText itsEmailText;
  TextView itsEmailLabel;
  TextView itsPasswordLabel;
  TextView itsForgotPasswordLabel;
  ProgressDialog itsProgressDialog;
  /**
   * Filled from the login response only when the role is not "mama", then passed to
   * setCubProperties.
   */
  JSONObject itsConfigJson = null;
  /**
   * Picks which branch run() takes. It must be set before actionButtonClicked, because the worker
   * thread reads it.
   */
  boolean isForgotPasswordClicked = false;
  /**
   * Trimmed phone number typed into the forgot-password dialog. run() reads it only when the flag
   * is true.
   */
  String itsUserPhone = "";
  String itsMobileRegId = "";

  /**
   * Bound to the main looper because the field is initialized during construction. Message 1 from
   * run() dismisses the progress dialog there.
   */
  private Handler itsHandler = new Handler() {
    @Override
    public void handleMessage(Message theMessage) {
      if (theMessage.what == 1) {
        itsProgressDialog.dismiss();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Called before setContentView, because window features must be requested before content is
    // added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.login);
    EasyTracker.getInstance().setContext(this);
    initializeVariables();
    setStylingForTextView();

    itsMobileRegId = UserUtil.getMobileRegistrationId(LoginView.this);

    // Listeners are attached after initializeVariables, because that method assigns
    // itsForgotPasswordLabel and itsPasswordText. Attaching them earlier would hit null fields.
    bottomImageButton.setOnClickListener(new View.OnClickListener() {

      public void onClick(View theView) {
        EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Login Button (Login View)", 1L);
        FlurryAgent.logEvent("Login");

        // Clears the flag so an earlier forgot-password request does not send this press to the
        // forgotCredentials branch.
        isForgotPasswordClicked = false;
        actionButtonClicked();
      }
    });

    itsForgotPasswordLabel.setOnClickListener(new View.OnClickListener() {

      public void onClick(View theView) {
        EasyTracker.getTracker().trackEvent("UI Action", "Button Press", "Forgot password (Login View)", 1L);
        FlurryAgent.logEvent("Forgot Password");

        displayForgotPasswordDialog();
      }
    });

    itsPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard's Go action starts a login. Returning false leaves the event unconsumed, so
        // default editor handling still runs.
        if (actionId == EditorInfo.IME_ACTION_GO) {
          isForgotPasswordClicked = false;
          actionButtonClicked();
        }
        return false;
      }
    });

  }

  private void displayForgotPasswordDialog() {
    AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(this);
    final EditText aPhoneText = new EditText(this);

    // setCancelable(false) stops back or outside taps from closing the dialog; only Enter or
    // Cancel close it.
    aDialogBuilder.setMessage("Enter phone number").setView(aPhoneText).setCancelable(false)
        .setPositiveButton("Enter", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface theDialog, int theId) {
            isForgotPasswordClicked = true;
            itsUserPhone = aPhoneText.getText().toString().trim();
            actionButtonClicked();
          }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface theDialog, int theId) {
            theDialog.cancel();
          }
        });

    AlertDialog aAlertDialog = aDialogBuilder.create();
    aAlertDialog.show();
  }

  private void setStylingForTextView() {
    itsForgotPasswordLabel.setTypeface(typeFaceGothamLight);
    itsEmailLabel.setTypeface(typeFaceGothamLight);
    itsPasswordLabel.setTypeface(typeFaceGothamLight);
  }

  /**
   * Besides binding views, this prefills the email field with the device's line number when the
   * telephony service reports one.
   */
  private void initializeVariables() {
    itsEmailLabel = (TextView) findViewById(R.id.tvLoginEmail);
    itsPasswordLabel = (TextView) findViewById(R.id.tvLoginPassword);
    itsForgotPasswordLabel = (TextView) findViewById(R.id.tvLoginForgotPassword);

    itsEmailText = (EditText) findViewById(R.id.etStepOneName);
    itsPasswordText = (EditText) findViewById(R.id.etStepOneMobile);

    setupBottomButton(getString(R.string.log_in));

    setupTitle(getString(R.string.log_in));

    TelephonyManager tMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
    String phoneNumber = tMgr.getLine1Number();
    if (phoneNumber != null) {
      itsEmailText.setText(formatPhoneNumber(phoneNumber));
    }
  }

  /**
   * Strips a leading country code 1 from 11-digit numbers. For example, "15551234567" has length
   * 11 and starts with "1", so it becomes "5551234567". A 10-digit number, or an 11-digit one
   * starting with "2", comes back unchanged. Null or empty input gives "".
   */
  private String formatPhoneNumber(String phoneNumber) {
    if (phoneNumber == null || phoneNumber.isEmpty()) {
      return "";
    }
    int length = phoneNumber.length();
    String firstDigit = phoneNumber.substring(0, 1);
    if (length == 11 && firstDigit.equals("1")) {
      return phoneNumber.substring(1, 11);
    } else {
      return phoneNumber;
    }
  }

  /**
   * Shows the dialog before starting the thread, so it is on screen before run() can send the
   * dismiss message.
   */
  private void actionButtonClicked() {
    itsProgressDialog = ProgressDialog.show(LoginView.this, "", "Please wait...", true);
    // The thread to perform the HTTP request
    Thread aLoginThread = new Thread(this);
    // Start the thread
    aLoginThread.start();
  }

  /**
   * Runs on the worker thread. Every path, including exceptions, reaches the finally block.
   */
  public void run() {

    String aEmailOrPhone, aPassword;
    URL aWebServiceUrl;
    String aMobileRegId, aAppVersion;

    Util aUtil = new Util(LoginView.this);
    try {
      if (aUtil.isInternetConnected()) {
        String aMainServerUrl = aUtil.getWebServiceUrl();
        // When no server URL is configured, neither branch runs and no message is shown.
        if (aMainServerUrl != null) {
          if (this.isForgotPasswordClicked) {
            if (itsUserPhone.equals("")) {
              ToastMsgUtil.showMessage(getString(R.string.forgot_password_no_phone_number_error), LoginView.this);
            } else {
              aWebServiceUrl = new URL(aMainServerUrl + "/forgotCredentials");
              JSONObject aRequestJson = new JSONObject();
              // The phone number is sent under the key "email".
              aRequestJson.put("email", itsUserPhone);
              JSONObject aResponseJson = WSUtil.callRestWS(LoginView.this, aWebServiceUrl.toString(), aRequestJson);
              // Shows the check-texts message only when status is "success". Otherwise it shows
              // the server's "message" if present, or the generic no-user text. A missing "status"
              // key throws JSONException, which is caught below.
              if (aResponseJson != null && aResponseJson.getString("status").equals("success")) {
                ToastMsgUtil.showSuccessMessage(getString(R.string.forgot_password_check_texts), LoginView.this);
              } else if (aResponseJson != null && aResponseJson.has("message")) {
                ToastMsgUtil.showMessage(aResponseJson.getString("message"), LoginView.this);
              } else {
                ToastMsgUtil.showMessage(getString(R.string.forgot_password_no_user_error), LoginView.this);
              }
            }
          } else {
            aEmailOrPhone = itsEmailText.getText().toString().trim();
            aPassword = itsPasswordText.getText().toString().trim();
            // Fields are trimmed first, so whitespace-only input counts as empty. The identifier
            // is checked before the password.
            if (aEmailOrPhone.equals("")) {
              ToastMsgUtil.showMessage(getString(R.string.login_no_phone_number_error), LoginView.this);
            } else if (aPassword.equals("")) {
              ToastMsgUtil.showMessage(getString(R.string.login_no_password_error), LoginView.this);
            } else {

              aWebServiceUrl = new URL(aMainServerUrl + "/authenticateUser/getNewAuthenticateUser");

              // The registration id comes from MamaBearPreferences under "mobileRegId", with GCM's
              // id as a fallback when that is empty.
              SharedPreferences aSharedPreferences = getSharedPreferences("MamaBearPreferences", 0);
              aMobileRegId = aSharedPreferences.getString("mobileRegId", "");
              if (aMobileRegId.equals(""))
                aMobileRegId = GCMRegistrar.getRegistrationId(LoginView.this);

              aAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

              JSONObject aResponseJson = UserUtil.callLoginAuthenticateWS(aWebServiceUrl, aEmailOrPhone, aPassword,
                  aMobileRegId, aAppVersion);

              if(aResponseJson != null) {
                boolean isValidUser = aResponseJson.getBoolean("validUser");
                if (isValidUser) {
                  // Role "mama" stores mama properties and opens NewsView. Any other role gets a
                  // config from the response, stores cub properties and opens CubMainActivity.
                  // Both paths update location permissions on the server first.
                  if (aResponseJson.getString("role").equals("mama")) {
                    aUtil.setMamaProperties(aResponseJson, itsPasswordText.getText().toString().trim(), LoginView.this, true);
                    LocationUtil.updateLocationPermissionsOnServer(LoginView.this);
                    Intent aIntent = new Intent(LoginView.this, NewsView.class);
                    startActivity(aIntent);
                  } else {
                    itsConfigJson = ConfigUtil.getConfig(aResponseJson);
                    aUtil
                    .setCubProperties(aResponseJson, itsConfigJson, itsPasswordText.getText().toString().trim(),
                                      LoginView.this, true);
                    LocationUtil.updateLocationPermissionsOnServer(LoginView.this);
                    Intent aIntent = new Intent(getApplicationContext(), CubMainActivity.class);
                    startActivity(aIntent);
                  }
                  // Finishing keeps back from returning to the login form after either home screen
                  // opens.
                  finish();
                } else {
                  // Reached when the server answers but "validUser" is false.
                  ToastMsgUtil.showMessage("Please provide a valid credentials to login!", LoginView.this);
                }
              } else {
                // A null response from the authenticate call is reported as a connection error.
                ToastMsgUtil.showMessage("Connection error!", LoginView.this);
              }
            }

          }
        }
      } else {
        ToastMsgUtil.showMessage("Please check your internet connection!", LoginView.this);
      }
    } catch (MalformedURLException theMalformedURLException) {
      // Exceptions go to analytics and the log only; the user sees no message, though the finally
      // block still dismisses the dialog.
      EasyTracker.getTracker().trackException(theMalformedURLException.getMessage(), false);
      Logger.e("Exception occurred while performing login action", theMalformedURLException);
    } catch (JSONException theJSONException) {
      EasyTracker.getTracker().trackException(theJSONException.getMessage(), false);
      Logger.e("Exception occurred while performing login action", theJSONException);
    } catch (Exception theException) {
      EasyTracker.getTracker().trackException(theException.getMessage(), false);
      Logger.e("Exception occurred while performing login action", theException);
    } finally {
      itsHandler.sendEmptyMessage(1);
    }
  }

  @Override
  public void onBackPressed() {
    // Back always opens WelcomeView instead of the default behaviour, and this activity is not
    // finished here.
    Intent aIntent = new Intent(this, WelcomeView.class);
    startActivity(aIntent);
  }

  // Google Analytics
  @Override
  protected void onStart() {
    super.onStart();
    // Paired with activityStop in onStop so Google Analytics can track the activity's visible
    // period.
    EasyTracker.getInstance().activityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    EasyTracker.getInstance().activityStop(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Publishes the app install to Facebook asynchronously on every resume, using the configured
    // app id.
    Settings.publishInstallAsync(this, Util.getFacebookAppId());
  }

  @Override
  protected void onPause() {
    super.onPause();
  }
}
