/*
 * Activity where the current user links or unlinks Teamsnap credentials through MbServices.
 * onCreate binds the views and resolves the user id from the stored phone, then checks the current
 * state on a worker thread. login and logout also run their network calls on worker threads behind
 * a progress dialog. Each worker sends only an int code to mMessageHandler, which switches the
 * widgets between the login form and the logged-in state, shows failure toasts and dismisses the
 * dialog.
 */
package com.mimevo.mamabear.view.mama.settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;

public class TeamsnapView extends BaseActivity {
	
	/**
	 * Filled by ButterKnife.inject in onCreate, and null until then.
	 */
	@InjectView(R.id.usernameEditText) EditText mUsername;
	@InjectView(R.id.passwordEditText) EditText mPassword;
	@InjectView(R.id.logoutButton) TextView mLogoutButton;
	@InjectView(R.id.loginButton) TextView mLoginButton;
	@InjectView(R.id.messageTextView) TextView mMessage;
	@InjectView(R.id.teamsnapSetup) TextView mTeamsnapSetupLink;
    
    /**
     * Resolved once in onCreate, and every worker thread sends this id to the server.
     */
    private int mUserId;
    private Activity mActivity;    
    private Context mContext;
    private MamaBearUtil mMamaBearUtil;
    
    /**
     * login, logout and getUserTeamsnapStatus each replace this with a new dialog, and the handler
     * dismisses whichever one is current.
     */
    private ProgressDialog mProgressDialog;
    
    /**
     * These are the Message.what codes for mMessageHandler, which compares them by equality, so
     * the four values must stay distinct. SETUP_LOGOUT_MODE shows the logged-in layout and
     * SETUP_LOGIN_MODE shows the form.
     */
    int SETUP_LOGIN_MODE = 1;
    int SETUP_LOGOUT_MODE = 2;
    int TEAMSNAP_AUTH_FAILED = 3;
    int LOGOUT_FAILED = 4;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);         
        requestWindowFeature(Window.FEATURE_NO_TITLE);         
        setContentView(R.layout.teamsnap_login_logoff);
        
        // Injection must come before any field use, including the handler reply triggered by the
        // status check below.
        ButterKnife.inject(this);
        
        mActivity = this;
        mContext = this;
        
        mMamaBearUtil = new MamaBearUtil(mContext);
        final String phone = mMamaBearUtil.getCurrentUsersPhone();
        mUserId = mMamaBearUtil.getUserId(phone);
        
        // This runs last because its worker thread reads mUserId, and the handler reply touches
        // the injected views.
        getUserTeamsnapStatus();
    }
    
    @OnClick(R.id.loginButton)
    void login() {
    	// isEmpty only catches zero length, so input such as " " passes this check and is sent to
    	// the server.
    	if (mUsername.getText().toString().isEmpty()) {
    		ToastMsgUtil.showMessage (
    			getString(R.string.enter_username),
    			this
    			);
    	} else if (mPassword.getText().toString().isEmpty()) {    		
    		ToastMsgUtil.showMessage (
        			getString(R.string.enter_password),
        			this
        			);
    	} else {
    		// The dialog is indeterminate and has no timeout, so only the handler's reply removes
    		// it.
    		mProgressDialog = ProgressDialog.show (
                    this, 
                    "",
                    getString(R.string.please_wait), true
            );

    		Thread authenticateWithTeamsnap = new Thread (
    			new Runnable() {
    				@Override
    				public void run() {   				
	    				try {
	    					MbServices services = new MbServices(mContext);
	    					
	    					// The returned token is saved together with the username. If
	    					// authentication throws, the update call is skipped and the catch
	    					// reports failure.
	    					String token = services.authenticateWithTeamsnap (
	    							mUsername.getText().toString(), 
	    							mPassword.getText().toString()
	    							);
	    					
	    					services.updateTeamsnapCredentials (
	    						mUserId,
	    						mUsername.getText().toString(),
	    						token
	    						);    					
	    					
	    					// The worker never touches views itself. It posts a code so the UI
	    					// change runs on the handler's thread.
	    					mMessageHandler.sendEmptyMessage(SETUP_LOGOUT_MODE);			
	    				} catch (MbServices.MamaBearServicesError e) {
	    					mMessageHandler.sendEmptyMessage(TEAMSNAP_AUTH_FAILED);
	    				}
    				}    				
    			}
    		);     		
    		
    		authenticateWithTeamsnap.start();    		
    	}
    }
    
    @OnClick(R.id.logoutButton)
    void logout() {
    	mProgressDialog = ProgressDialog.show (
                this, 
                "",
                getString(R.string.please_wait), true
        );    	
    	
    	Thread logout = new Thread (
    		new Runnable() {
    			@Override
    			public void run() {
    				try {
    					MbServices services = new MbServices(mContext);
    					// On success the handler shows an empty login form. On failure it leaves
    					// the layout unchanged and only shows a toast.
    					services.deleteTeamsnapCredentials(mUserId);
    					mMessageHandler.sendEmptyMessage(SETUP_LOGIN_MODE);    					
    				} catch (MbServices.MamaBearServicesError e) {
    					mMessageHandler.sendEmptyMessage(LOGOUT_FAILED);    				
    				}
    			}
    		}
    	);
    	
    	logout.start();
    }
    
    @OnClick (R.id.teamsnapSetup)
    void setup() {
    	// Opens the setup page in whatever app handles ACTION_VIEW, and nothing waits for a
    	// result.
    	Intent intent = new Intent (
    		Intent.ACTION_VIEW,
    		Uri.parse("http://www.teamsnap.com/")
    		);
        
    	mContext.startActivity(intent);
    }
    
    private void getUserTeamsnapStatus() {
    	mProgressDialog = ProgressDialog.show (
                this, 
                "",
                getString(R.string.please_wait), true
        );
    	
    	Thread fetchTeamsnapStatus = new Thread (    			
    		new Runnable() {
				@Override
				public void run() {
					MbServices services = new MbServices (mContext);
					
					// A true result shows the logged-in layout with the logout button, and false
					// shows the username and password form.
					boolean isTeamsnapSetup = services.isTeamsnapValidated(mUserId);
					
					if (isTeamsnapSetup) {
						mMessageHandler.sendEmptyMessage(SETUP_LOGOUT_MODE);
					} else {
						mMessageHandler.sendEmptyMessage(SETUP_LOGIN_MODE);
					}					
				}    			
			}
    	);    	
    	
    	fetchTeamsnapStatus.start();
    }
    
    /**
     * Built without a Looper argument, the Handler binds to the thread that constructs the
     * activity, so handleMessage runs there and may change views.
     */
    private Handler mMessageHandler = new Handler() {
        @Override
        public void handleMessage (final Message message) {        	        	
        	// logged in
            if (message.what == SETUP_LOGOUT_MODE) {
            	mUsername.setVisibility(View.GONE);
                mPassword.setVisibility(View.GONE);
                mLoginButton.setVisibility(View.GONE);
                mLogoutButton.setVisibility(View.VISIBLE);
                mMessage.setText(getString(R.string.teamsnap_message_logged_in));
                
                // hide keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard, which was likely still open after typing the password.
                imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
            // logged out
            } else if (message.what == SETUP_LOGIN_MODE) {
            	// The fields are cleared so that typed credentials do not reappear when the form
            	// is shown again.
            	mUsername.getText().clear();
                mPassword.getText().clear();
                mUsername.setVisibility(View.VISIBLE);
                mPassword.setVisibility(View.VISIBLE);
                mLoginButton.setVisibility(View.VISIBLE);
                mLogoutButton.setVisibility(View.GONE);
                mMessage.setText(getString(R.string.teamsnap_message_logged_out));
            } else if (message.what == TEAMSNAP_AUTH_FAILED) {
            	ToastMsgUtil.showMessage (
                    getString(R.string.teamsnap_auth_failed),
    				mActivity
                );
            } else if (message.what == LOGOUT_FAILED) {
            	ToastMsgUtil.showMessage (
                    getString(R.string.logout_failure),
    				mActivity
                );
            } else {
            	// An unknown code is only logged, and the dialog below is still dismissed.
            	Logger.e("Invalid message type = " + message.what);
            }
            
            // The dialog is dismissed after every code, whether it reported success or failure.
            if (mProgressDialog.isShowing()) {
            	mProgressDialog.dismiss();
            }                     
        }
    };
}
