/*
 * Manages alert settings for the cub given by the selectedCubUserId extra. A tap on a service
 * label unlinks that service when it is linked. Otherwise the tap obtains credentials through a
 * Facebook dialog, a sign-in call or the Tumblr login screen and sends them to the server. Every
 * server call runs on a new thread, sends toasts and UI updates back through the handler, and ends
 * with refresh, which re-reads all four states and redraws the labels. The restricted-friends
 * screen opens only after two alert assignments are fetched and packed into its extras.
 */
package com.mimevo.mamabear.view.mama.settings.socialMedia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.Networking.MbHttp;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.Networking.Types.FacebookCredentialsResponse;
import com.mimevo.mamabear.Networking.Types.InstagramCredentialsResponse;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.Util;
import com.mimevo.mamabear.util.WSUtil;
import com.mimevo.mamabear.view.mama.settings.socialMedia.tumblr.TumblrLoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A child's social-media alert hub: which of Facebook, Twitter, Instagram and Tumblr are linked
 * (linking and unlinking them), and the restricted words and restricted friends editors.
 */
public class SettingsSocialMediaAlerts extends BaseActivity {
	/** The lists the restricted-friends screen last saved. */
	static ArrayList<JSONObject> itsFacebookFriendsListArray = new ArrayList<JSONObject>();
	static ArrayList<JSONObject> itsInstagramFriendsListArray = new ArrayList<JSONObject>();

	private final Handler itsHandler = new Handler();
	private Integer itsSelectedCubUserId;
	/**
	 * These keep their initial value until a refresh reads the credentials, and they are passed on
	 * to the restricted-friends screen.
	 */
	private String itsFacebookToken = "", itsInstagramToken = "";
	/**
	 * Written by the refresh thread and read on the UI thread by the click listeners and by
	 * openRestrictedFriends.
	 */
	private boolean isFacebookLinked, isTwitterLinked, isInstagramLinked, isTumblrLinked;
	private TextView itsFacebookState, itsTwitterState, itsInstagramState, itsTumblrState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_social_media_alerts);
		// A missing extra gives id 0, which is then sent to the server as it is.
		itsSelectedCubUserId = getIntent().getIntExtra("selectedCubUserId", 0);
		setupTitle(getIntent().getStringExtra("selectedCubName"));
		itsFacebookState = (TextView) findViewById(R.id.facebookStateTextView);
		itsTwitterState = (TextView) findViewById(R.id.twitterStateTextView);
		itsInstagramState = (TextView) findViewById(R.id.instagramStateTextView);
		itsTumblrState = (TextView) findViewById(R.id.tumblrStateTextView);
		itsFacebookState.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The action depends on the last refresh, so before the first refresh finishes
				// every service counts as unlinked.
				if (isFacebookLinked) {
					unlink(MbHttp.FACEBOOK_DELETE_CREDENTIALS);
				} else {
					linkFacebook();
				}
			}
		});
		itsTwitterState.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isTwitterLinked) {
					unlink(MbHttp.TWITTER_DELETE_CREDENTIALS);
				} else {
					// aToken[0] is sent as the token and aToken[1] as the secret.
					String[] aToken = signin.SocialSignIn.signIn("twitter");
					store(MbHttp.TWITTER_UPDATE_CREDENTIALS, aToken[0], aToken[1]);
				}
			}
		});
		itsInstagramState.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isInstagramLinked) {
					unlink(MbHttp.INSTAGRAM_DELETE_CREDENTIALS);
				} else {
					String[] aToken = signin.SocialSignIn.signIn("instagram");
					store(MbHttp.INSTAGRAM_UPDATE_CREDENTIALS, aToken[0], aToken[1]);
				}
			}
		});
		itsTumblrState.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isTumblrLinked) {
					// Tumblr uses its own delete call, and unlink recognises it by MbHttp.TUMBLR.
					unlink(MbHttp.TUMBLR);
				} else {
					// The result comes back in onActivityResult, which stores the returned
					// username, token and secret.
					startActivityForResult(new Intent(SettingsSocialMediaAlerts.this, TumblrLoginActivity.class),
							TumblrLoginActivity.REQUEST_CODE_TUMBLR_LOGIN);
				}
			}
		});
		findViewById(R.id.restrictedWordsTextView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent aIntent = new Intent(SettingsSocialMediaAlerts.this, SocialMediaRestrictedWordsView.class);
				aIntent.putExtra("selectedCubUserId", itsSelectedCubUserId);
				startActivity(aIntent);
			}
		});
		findViewById(R.id.restrictedFriendsTextView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openRestrictedFriends();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, including after the Facebook dialog and the Tumblr
		// login.
		refresh();
	}

	/** Reads the linked state of the four services off the main thread. */
	private void refresh() {
		new Thread(new Runnable() {
			public void run() {
				MbServices aServices = new MbServices(SettingsSocialMediaAlerts.this);
				try {
					// The Facebook and Instagram tokens are kept for the restricted-friends
					// screen, while for Twitter only the success flag is used.
					FacebookCredentialsResponse aFacebook = aServices.getFacebookCredentials(itsSelectedCubUserId);
					InstagramCredentialsResponse aInstagram = aServices.getInstagramCredentials(itsSelectedCubUserId);
					isFacebookLinked = aFacebook.successful;
					itsFacebookToken = aFacebook.accessToken;
					isInstagramLinked = aInstagram.successful;
					itsInstagramToken = aInstagram.accessToken;
					isTwitterLinked = aServices.getTwitterCredentials(itsSelectedCubUserId).successful;
				} catch (MbServices.MamaBearServicesError e) {
					showMessage(getString(R.string.connection_error));
				}
				// Sits outside the try, so Tumblr is checked even after a connection error.
				isTumblrLinked = aServices.isTumblrValidated(itsSelectedCubUserId);
				// TextViews may be touched only on the UI thread, so the update goes through the
				// handler created with this activity.
				itsHandler.post(new Runnable() {
					public void run() {
						showState(itsFacebookState, "Facebook", isFacebookLinked);
						showState(itsTwitterState, "Twitter", isTwitterLinked);
						showState(itsInstagramState, "Instagram", isInstagramLinked);
						showState(itsTumblrState, "Tumblr", isTumblrLinked);
					}
				});
			}
		}).start();
	}

	private void showState(TextView theView, String theService, boolean theLinked) {
		// For example "Twitter: not connected" or "Facebook: connected (tap to disconnect)".
		theView.setText(theService + ": " + (theLinked ? "connected (tap to disconnect)" : "not connected"));
	}

	private void linkFacebook() {
		// On success only the access token is stored, with a null secret.
		new Facebook(Util.getFacebookAppId()).authorize(this, new Facebook.DialogListener() {
			public void onComplete(final Bundle values) {
				store(MbHttp.FACEBOOK_UPDATE_CREDENTIALS, values.getString("access_token"), null);
			}

			public void onFacebookError(FacebookError e) {
				ToastMsgUtil.showMessage(e.getMessage(), SettingsSocialMediaAlerts.this);
			}

			public void onError(DialogError e) {
				ToastMsgUtil.showMessage(e.getMessage(), SettingsSocialMediaAlerts.this);
			}

			// Nothing is stored or refreshed when the dialog is cancelled.
			public void onCancel() {
			}
		});
	}

	/**
	 * Sends new credentials for one service, then refreshes whether or not the call failed, so the
	 * labels show what the server now reports.
	 */
	private void store(final String theService, final String theToken, final String theSecret) {
		new Thread(new Runnable() {
			public void run() {
				try {
					new MbServices(SettingsSocialMediaAlerts.this).updateSocialCredentials(theService, itsSelectedCubUserId, theToken, theSecret);
				} catch (MbServices.MamaBearServicesError e) {
					showMessage(getString(R.string.connection_error));
				}
				// refresh starts its own thread, so this call only starts the re-read.
				refresh();
			}
		}).start();
	}

	private void unlink(final String theService) {
		new Thread(new Runnable() {
			public void run() {
				try {
					MbServices aServices = new MbServices(SettingsSocialMediaAlerts.this);
					// Compared by value, and every other service goes through the generic delete
					// with its own constant.
					if (MbHttp.TUMBLR.equals(theService)) {
						aServices.deleteTumblrCredentials(itsSelectedCubUserId);
					} else {
						aServices.deleteSocialCredentials(theService, itsSelectedCubUserId);
					}
				} catch (MbServices.MamaBearServicesError e) {
					showMessage(getString(R.string.connection_error));
				}
				refresh();
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful Tumblr login is stored; any other request or result code is ignored.
		if (requestCode == TumblrLoginActivity.REQUEST_CODE_TUMBLR_LOGIN && resultCode == TumblrLoginActivity.TUMBLR_LOGIN_RESULT_CODE_SUCCESS) {
			new Thread(new Runnable() {
				public void run() {
					try {
						new MbServices(SettingsSocialMediaAlerts.this).updateTumblrCredentials(itsSelectedCubUserId,
								data.getStringExtra(TumblrLoginActivity.TUMBLR_EXTRA_USERNAME),
								data.getStringExtra(TumblrLoginActivity.TUMBLR_EXTRA_TOKEN),
								data.getStringExtra(TumblrLoginActivity.TUMBLR_EXTRA_TOKEN_SECRET));
					} catch (MbServices.MamaBearServicesError e) {
						showMessage(getString(R.string.connection_error));
					}
					refresh();
				}
			}).start();
		}
	}

	/** Reads the saved FACEBOOK_FRIENDS and INSTAGRAM_FOLLOWS assignments, then opens the editor. */
	private void openRestrictedFriends() {
		new Thread(new Runnable() {
			public void run() {
				final Intent aIntent = new Intent(SettingsSocialMediaAlerts.this, SocialMediaRestrictedFriendsView.class);
				// Two blocking server calls, hence the worker thread; each gives an empty object
				// on failure, so the screen still opens.
				JSONObject aFacebook = assignment("FACEBOOK_FRIENDS");
				JSONObject aInstagram = assignment("INSTAGRAM_FOLLOWS");
				JSONObject aNewFriend = aFacebook.optJSONObject("new_friend");
				JSONObject aRestrictedFriend = aFacebook.optJSONObject("restricted_friend");
				JSONObject aRestrictedFollower = aInstagram.optJSONObject("restricted_follower");
				JSONArray aGuardians = aFacebook.optJSONArray("notifyTo");
				// Without a notifyTo list, the guardians default to a one-element array holding
				// the logged-in mama user's id, parsed as an int.
				if (aGuardians == null) {
					aGuardians = new JSONArray().put(Integer.parseInt(new MamaBearUtil(SettingsSocialMediaAlerts.this).getMamaUserId()));
				}
				aIntent.putExtra("selectedCubUserId", itsSelectedCubUserId);
				aIntent.putExtra("aFbAccessToken", itsFacebookToken);
				// aFbUserId carries the cub's id as a string, the same number as
				// selectedCubUserId.
				aIntent.putExtra("aFbUserId", String.valueOf(itsSelectedCubUserId));
				aIntent.putExtra("instagramToken", itsInstagramToken);
				// A switch counts as on only when its object exists and alertStatus is exactly 1,
				// and a missing key reads as 0 through optInt.
				aIntent.putExtra("FriendsState", Boolean.valueOf(aNewFriend != null && aNewFriend.optInt("alertStatus") == 1));
				aIntent.putExtra("RestrictedFriendsState", Boolean.valueOf(aRestrictedFriend != null && aRestrictedFriend.optInt("alertStatus") == 1));
				aIntent.putExtra("isFaceBookLogIn", Boolean.valueOf(isFacebookLinked));
				aIntent.putExtra("isInstagramLogIn", Boolean.valueOf(isInstagramLinked));
				// Each list is passed as JSON text, or as null when the object or the key is
				// absent.
				aIntent.putExtra("selectedFacebookRestrictedFollows", list(aRestrictedFriend, "restrictedFriends"));
				aIntent.putExtra("selectedInstagramRestrictedFollows", list(aRestrictedFollower, "restrictedFollows"));
				aIntent.putExtra("aGuardianIDs", aGuardians.toString());
				itsHandler.post(new Runnable() {
					public void run() {
						startActivity(aIntent);
					}
				});
			}
		}).start();
	}

	private JSONObject assignment(String theType) {
		try {
			// The request body looks like {"cubUserId":12,"type":"FACEBOOK_FRIENDS"} and is posted
			// to userAlertAssignment/getAlerts.
			JSONObject aRequest = new JSONObject().put("cubUserId", itsSelectedCubUserId).put("type", theType);
			JSONObject aReply = WSUtil.callRestWS(this, new Util(this).getWebServiceUrl() + "/userAlertAssignment/getAlerts", aRequest);
			// Never returns null: a null reply or any exception becomes an empty object, so
			// callers can use the opt methods directly.
			return aReply == null ? new JSONObject() : aReply;
		} catch (Exception e) {
			Logger.e("Exception occurred while reading the " + theType + " assignment", e);
			return new JSONObject();
		}
	}

	/**
	 * Gives null when either the assignment object or the array under theKey is missing.
	 */
	private static String list(JSONObject theAssignment, String theKey) {
		if (theAssignment == null) {
			return null;
		}
		JSONArray aList = theAssignment.optJSONArray(theKey);
		return aList == null ? null : aList.toString();
	}

	/**
	 * Callable from any thread; the toast is always shown on the UI thread through the handler.
	 */
	private void showMessage(final String theMessage) {
		itsHandler.post(new Runnable() {
			public void run() {
				ToastMsgUtil.showMessage(theMessage, SettingsSocialMediaAlerts.this);
			}
		});
	}
}
