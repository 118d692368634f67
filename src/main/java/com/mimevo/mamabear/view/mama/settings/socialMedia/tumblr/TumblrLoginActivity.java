/*
 * Signs a user in to Tumblr with OAuth 1.0a inside a WebView and reports the outcome through
 * setResult. onCreate builds the consumer and calls askOAuth, whose worker thread gets a request
 * token and then loads the authorize page on the UI thread. When the page redirects to the
 * callback URL, saveAccessTokenAndFinish trades the verifier for an access token on another
 * thread, fetches the user name and finishes with the name, token and secret as extras or with the
 * failure code. mToken and mTokenSecret pass the request token between those threads.
 */
package com.mimevo.mamabear.view.mama.settings.socialMedia.tumblr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.Logger;
import com.tumblr.jumblr.JumblrClient;
import com.tumblr.jumblr.types.User;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import java.util.ResourceBundle;

public class TumblrLoginActivity extends Activity {

	private WebView mTumblrLoginWebView;
	private String mTokenSecret;
	private String authURL;

	/**
	 * Redirect target sent with the request token; any loaded URL containing it is treated as the
	 * callback.
	 */
	public static final String TUMBLR_CALLBACK_URL = "x-oauthflow-tumblr://tumblrlogin";

	private String mToken;

	private String mTumblrConsumerKey, mTumblrConsumerSecret;

	public static final String TUMBLR_EXTRA_TOKEN = "extra_access_token_tumblr";
	public static final String TUMBLR_EXTRA_TOKEN_SECRET = "extra_access_token_secret_tumblr";
	public static final String TUMBLR_EXTRA_USERNAME = "extra_username_tumblr";

	public static final int REQUEST_CODE_TUMBLR_LOGIN = 5593;
	/**
	 * Success carries the three extras above; failure carries none.
	 */
	public static final int TUMBLR_LOGIN_RESULT_CODE_SUCCESS = 233;
	public static final int TUMBLR_LOGIN_RESULT_CODE_FAILURE = 234;

	/**
	 * Holds the app key pair and, after each OAuth step, the current token pair.
	 */
	CommonsHttpOAuthConsumer mConsumer;
	
	private static JumblrClient client = null;

	/**
	 * All three endpoints share the tumblr_url base from the main_ws_url bundle.
	 */
	CommonsHttpOAuthProvider mProvider = new CommonsHttpOAuthProvider(ResourceBundle.getBundle("main_ws_url").getString("tumblr_url") + "/oauth/request_token", ResourceBundle.getBundle("main_ws_url").getString("tumblr_url") + "/oauth/access_token",
			ResourceBundle.getBundle("main_ws_url").getString("tumblr_url") + "/oauth/authorize");

	public static final String OAUTH_VERIFIER = "oauth_verifier";

	public static final String OAUTH_TOKEN = "oauth_token";

	public static final String REQUEST_TOKEN_URL = ResourceBundle.getBundle("main_ws_url").getString("tumblr_url") + "/oauth/request_token";

	public static final String ACCESS_TOKEN_URL = ResourceBundle.getBundle("main_ws_url").getString("tumblr_url") + "/oauth/access_token";

	public static final String AUTH_URL = ResourceBundle.getBundle("main_ws_url").getString("tumblr_url") + "/oauth/authorize";
	private ProgressDialog mProgressDialog;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tumblr_login);

		mTumblrLoginWebView = (WebView) findViewById(R.id.webview_tumblr_login);
		mTumblrLoginWebView.getSettings().setJavaScriptEnabled(true);

		mTumblrConsumerKey = getString(R.string.tumblr_consumer_key);
		mTumblrConsumerSecret = getString(R.string.tumblr_consumer_secret);

		// Built before askOAuth starts, since its thread signs the request token call with this
		// consumer.
		mConsumer = new CommonsHttpOAuthConsumer(mTumblrConsumerKey, mTumblrConsumerSecret);

		mTumblrLoginWebView.setWebViewClient(tumblrWebViewClient);
		askOAuth();

		// onPageStarted and onPageFinished show and dismiss this dialog again for each page.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.please_wait));
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();

		// clearing cookies
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

	}

	@Override
	protected void onDestroy() {
		Logger.d("onDestroy called");
		super.onDestroy();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Network calls run on a worker thread. The request pair saved by askOAuth is put back on the
	 * consumer before the verifier exchange; any exception gives the failure code with no extras,
	 * and the activity finishes either way.
	 */
	private void saveAccessTokenAndFinish(final Uri uri) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					mConsumer.setTokenWithSecret(mToken, mTokenSecret);

					String oauthToken = uri.getQueryParameter(OAUTH_TOKEN);
					String oauthVerifier = uri.getQueryParameter(OAUTH_VERIFIER);

					// After this the consumer holds the access pair instead of the request pair.
					mProvider.retrieveAccessToken(mConsumer, oauthVerifier);

					mToken = mConsumer.getToken();
					mTokenSecret = mConsumer.getTokenSecret();
					client = new JumblrClient(mTumblrConsumerKey, mTumblrConsumerSecret);
					client.getRequestBuilder().setHostname(ResourceBundle.getBundle("main_ws_url").getString("tumblr_api_host"));
					
					client.setToken(mConsumer.getToken(), mConsumer.getTokenSecret());
					// Supplies the user name returned to the caller.
					User user = client.user();
					
					Intent data = new Intent();
					data.putExtra(TUMBLR_EXTRA_USERNAME, user.getName());
					data.putExtra(TUMBLR_EXTRA_TOKEN, mConsumer.getToken());
					data.putExtra(TUMBLR_EXTRA_TOKEN_SECRET, mConsumer.getTokenSecret());

					
					setResult(TUMBLR_LOGIN_RESULT_CODE_SUCCESS, data);

				} catch (Exception e) {
					Logger.e(e.getMessage(), e);
					setResult(TUMBLR_LOGIN_RESULT_CODE_FAILURE);
				}

				finish();
			}
		}).start();

		
	}

	/**
	 * On failure the dialog is cancelled and the activity finishes with the failure code; on
	 * success the authorize URL loads on the UI thread, where WebView calls must run.
	 */
	private void askOAuth() {

		new Thread(new Runnable() {

			@Override
			public void run() {

				try {

					authURL = mProvider.retrieveRequestToken(mConsumer, TUMBLR_CALLBACK_URL);

					mToken = mConsumer.getToken();
					mTokenSecret = mConsumer.getTokenSecret();

				} catch (Exception e) {

					Logger.e("Received exception trying to obtain OAuth token from Tumblr", e);
					mProgressDialog.cancel();
					setResult(TUMBLR_LOGIN_RESULT_CODE_FAILURE);
					finish();
					return;

				}

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Logger.d("Loading auth URL");
						mTumblrLoginWebView.loadUrl(authURL);

					}
				});

			}
		}).start();
	}

	private WebViewClient tumblrWebViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Logger.d("shouldOverrideUrlLoading called, url : " + url);

			boolean canOverride = false;

			// Returning true keeps the WebView from loading the callback URL itself, e.g. a
			// redirect to it carrying oauth_token and oauth_verifier goes to
			// saveAccessTokenAndFinish, and every other URL loads normally.
			if (url.contains(TUMBLR_CALLBACK_URL)) {
				Uri uri = Uri.parse(url);
				saveAccessTokenAndFinish(uri);
				canOverride = true;
			}

			return canOverride;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);
			// onDestroy nulls the dialog, so callbacks arriving after it skip this.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {

			super.onPageStarted(view, url, favicon);
			if (mProgressDialog != null) {
				mProgressDialog.show();
			}

		}

	};

}
