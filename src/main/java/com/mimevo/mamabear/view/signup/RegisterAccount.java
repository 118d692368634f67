/*
 * Registers a new account in three steps: the form is checked locally, then the server verifies
 * the email and phone on a background thread, then the account is created and the user is logged
 * in. The progress dialog is shown before the worker thread starts. The worker's finally block
 * sends message 1 to the handler to dismiss it. Account creation and login run on that same worker
 * thread, so the dialog stays up until the login attempt has finished.
 */
package com.mimevo.mamabear.view.signup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.Networking.Types.ValidateEmailAndPhoneResponse;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.StringUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.UserUtil;
import com.mimevo.mamabear.util.Util;
import com.mimevo.mamabear.view.welcome.LoginView;
import com.google.android.gcm.GCMRegistrar;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RegisterAccount represents the activity that manages a Mama's registration on the system.
 */
public class RegisterAccount extends BaseActivity implements View.OnClickListener {
  /**
   * Created in validateEmailAndPhone and dismissed only through itsProgressBarHandler.
   */
  ProgressDialog itsProgressDialog;

  /**
   * The field initializer runs while the activity is built on the main thread, so the handler is
   * bound to that thread's looper. This lets the worker thread dismiss the dialog there. Any
   * message code other than 1 is ignored.
   */
  private Handler itsProgressBarHandler = new Handler() {
    @Override
    public void handleMessage(Message theMessage) {
      if (theMessage.what == 1) {
        itsProgressDialog.dismiss();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Must come before setContentView, because window features have to be requested before any
    // content is added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.register);

    super.onCreate(savedInstanceState);

    initializeVariables();
  }

  private void initializeVariables() {
    TextView mamabearText = (TextView) findViewById(R.id.tvMamaBear);
    mamabearText.setText(Html.fromHtml(getString(R.string.mamabear_upper)));

    TextView disclaimer = (TextView) findViewById(R.id.tvDisclaimer);
    disclaimer.setText(Html.fromHtml(getString(R.string.register_disclaimer)));
    // Without LinkMovementMethod, links inside the HTML disclaimer would show but not respond to
    // taps.
    disclaimer.setMovementMethod(LinkMovementMethod.getInstance());

    TextView takeback = (TextView) findViewById(R.id.tvTakeBack);
    takeback.setText(Html.fromHtml(getString(R.string.register_take_me_back)));
    takeback.setOnClickListener(this);

    TextView register = (TextView) findViewById(R.id.tvRegisterButton);
    register.setOnClickListener(this);

  }

  /**
   * Take-back finishes this activity, which returns to whatever screen launched it.
   */
  public void onClick(View view) {
    switch (view.getId()) {
    case R.id.tvRegisterButton:
      performRegistration();
      break;

    case R.id.tvTakeBack:
      finish();
      break;
    }

  }

  private void performRegistration() {
    EditText editName = (EditText) findViewById(R.id.tvYourName);
    EditText editEmail = (EditText) findViewById(R.id.tvEmail);
    EditText editPhone = (EditText) findViewById(R.id.tvPhoneNumber);
    EditText editPassword = (EditText) findViewById(R.id.tvPassword);

    String aErrorMsg = "";

    String name = editName.getText().toString();
    String email = editEmail.getText().toString();
    String phone = editPhone.getText().toString();
    String password = editPassword.getText().toString();

    // Checks run in order and only the first failure is reported. For example, name "Ann" with an
    // empty email gives enter_an_email, and the phone and password are never checked. A
    // 5-character password like "abc12" fails the length check. Empty checks compare with ""
    // exactly, so a field of spaces passes them.
    if (name.equals(""))
      aErrorMsg = getString(R.string.enter_a_name);
    else if (email.equals(""))
      aErrorMsg = getString(R.string.enter_an_email);
    else if (!email.equals("") && !UserUtil.isValidEmailAddress(email))
      aErrorMsg = getString(R.string.enter_valid_email);
    else if (!StringUtil.isValidPhoneNumber(phone))
      aErrorMsg = getString(R.string.invalid_phone_number);
    else if (password.equals(""))
      aErrorMsg = getString(R.string.provide_password);
    else if (password.length() < 6)
      aErrorMsg = getString(R.string.provide_min_password);

    // The network step runs only when no error message was set.
    if (aErrorMsg.length() > 0) {
      ToastMsgUtil.showMessage(aErrorMsg, this);
    } else {
      validateEmailAndPhone(email, phone);
    }

  }

  private void validateEmailAndPhone(final String pEmail, final String pPhone) {
    itsProgressDialog = ProgressDialog.show(RegisterAccount.this, "", getString(R.string.please_wait), true);
    Thread verifyThread = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          MbServices services = new MbServices(RegisterAccount.this);
          ValidateEmailAndPhoneResponse response = services.verifyEmailAndPhone(pEmail, pPhone);
          // createNewAccount runs on this worker thread, so account creation and login both finish
          // before the finally block dismisses the dialog.
          if (response.successful) {
            createNewAccount();
          } else {
            // When the server rejects the email or phone, its own message is shown.
            ToastMsgUtil.showMessage(response.message, RegisterAccount.this);
          }
        } catch (MbServices.MamaBearServicesError e) {
          Logger.e("Received exception attempting to verify email and phone number");
          ToastMsgUtil.showMessage(getString(R.string.connection_error), RegisterAccount.this);
        } finally {
          // Runs on success, rejection or service error, so the dialog is always dismissed.
          itsProgressBarHandler.sendEmptyMessage(1);
        }
      }
    });
    verifyThread.start();
  }

  /**
   * Reads the four fields again from the views instead of taking them as parameters. It is called
   * only from the verification thread.
   */
  private void createNewAccount() {
    EditText editName = (EditText) findViewById(R.id.tvYourName);
    EditText editEmail = (EditText) findViewById(R.id.tvEmail);
    EditText editPhone = (EditText) findViewById(R.id.tvPhoneNumber);
    EditText editPassword = (EditText) findViewById(R.id.tvPassword);

    String name = editName.getText().toString();
    String email = editEmail.getText().toString();
    String phone = editPhone.getText().toString();
    String password = editPassword.getText().toString();
    try {
      MbServices services = new MbServices(RegisterAccount.this);
      // A false result is reported with the same connection-error text as a thrown service error.
      boolean account_created = services.createAccount(name, email, phone, password);
      if (account_created) {
        ToastMsgUtil.showSuccessMessage(getString(R.string.created_account_message), RegisterAccount.this);
        // Records a "Registration" action with the inherited tracker before logging in.
        mobileAppTracker.measureAction("Registration");
        performLogin(email, phone, password);
      } else {
        ToastMsgUtil.showMessage(getString(R.string.connection_error), RegisterAccount.this);
      }
    } catch (MbServices.MamaBearServicesError e) {
      Logger.e("Received exception attempting to verify email and phone number");
      ToastMsgUtil.showMessage(getString(R.string.connection_error), RegisterAccount.this);
    }
  }

  /**
   * Logs in with the credentials just registered. It uses the stored mobile registration id, or
   * the GCM registration id when the stored one is empty.
   */
  private void performLogin(String pEmail, String pPhone, String pPassword) {
    // TODO: Pull this out into it's own method and class so it can be reused by login as well.
    URL aWebServiceUrl;
    String aMobileRegId, aAppVersion;
    String itsMobileRegId = UserUtil.getMobileRegistrationId(RegisterAccount.this);

    try {
      Util aUtil = new Util(RegisterAccount.this);

      if (aUtil.isInternetConnected()) {
        String aMainServerUrl = aUtil.getWebServiceUrl();
        // When no server URL is configured, nothing happens and no message is shown.
        if (aMainServerUrl != null) {
          aWebServiceUrl = new URL(aMainServerUrl + "/authenticateUser/getNewAuthenticateUser");
          if (itsMobileRegId.equals(""))
            aMobileRegId = GCMRegistrar.getRegistrationId(RegisterAccount.this);
          else
            aMobileRegId = itsMobileRegId;

          aAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

          JSONObject aResponseJson = UserUtil.callLoginAuthenticateWS(aWebServiceUrl, pEmail, pPassword, aMobileRegId,
              aAppVersion);
          // getBoolean throws JSONException if "validUser" is absent; the catch blocks below
          // handle it.
          boolean isValidUser = aResponseJson.getBoolean("validUser");
          if (isValidUser) {
            aUtil.setMamaProperties(aResponseJson, pPassword, RegisterAccount.this, true);
            MamaBearUtil mamaBearUtil = new MamaBearUtil(this);
            mamaBearUtil.startMamaBearHomePage();
            // Finishing keeps the back button from returning to the registration form after the
            // home page opens.
            finish();
          } else {
            ToastMsgUtil.showMessage(getString(R.string.connection_error), RegisterAccount.this);
          }
        }
      } else {
        ToastMsgUtil.showMessage(getString(R.string.connection_error), RegisterAccount.this);
        // Without a connection, the user is sent to the login screen to sign in by hand.
        Intent aIntent = new Intent(RegisterAccount.this, LoginView.class);
        startActivity(aIntent);
      }
    } catch (MalformedURLException theMalformedURLException) {
      theMalformedURLException.printStackTrace();
    } catch (JSONException theJSONException) {
      theJSONException.printStackTrace();

    } catch (Exception theException) {
      theException.printStackTrace();

    }
  }
}
