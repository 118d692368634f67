/*
 * Shows the news feed screen and a messenger bar for posting check-ins. On resume it reads the
 * selected user from shared preferences and starts a background fetch. That fetch runs several
 * service calls in parallel threads: subscription status and alerts always, plus social-account
 * and alert-type status when a single cub is selected. It joins them and posts a MessageObject to
 * a main-thread handler, which rebuilds the list of NewsFeedItem rows and sets either a plain
 * adapter or an ad-wrapping one. Posting uploads any attached photo first, then gets a location
 * fix and sends a location update and a check-in from a worker thread, reporting each outcome
 * through messageHandler. The pending message, emoji and media live in static fields shared by
 * these steps, and mLastCheckInRequest keeps a just-sent check-in so the next refresh can show it
 * at the top.
 */
package com.mimevo.mamabear.view.mama;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.LocationService;
import com.mimevo.mamabear.Networking.MbHttp;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.Networking.Types.CheckIn;
import com.mimevo.mamabear.Networking.Types.FacebookCredentialsResponse;
import com.mimevo.mamabear.Networking.Types.InstagramCredentialsResponse;
import com.mimevo.mamabear.Networking.Types.SubscriptionStatus;
import com.mimevo.mamabear.Networking.Types.TwitterCredentialsResponse;
import com.mimevo.mamabear.Networking.Types.UserAlert;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.alerts.AlertProcessor;
import com.mimevo.mamabear.location.LocationFinder;
import com.mimevo.mamabear.util.AlertsUtil;
import com.mimevo.mamabear.util.DateUtil;
import com.mimevo.mamabear.util.ImageUtil;
import com.mimevo.mamabear.util.LocationUtil;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.Util;
import com.mimevo.mamabear.util.WifiUtil;
import com.mimevo.mamabear.util.adapter.ImageGridViewAdapter;
import com.mimevo.mamabear.util.adapter.TextGridViewAdapter;
import com.mimevo.mamabear.util.key.MamaBearKey;
import com.mimevo.mamabear.view.mama.settings.NotSubscribedDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * News Feed
 *	Shows list of activity of cubs
 */

public class NewsView extends ParentHomeView {
	/**
	 * Request codes: 2 is the rating prompt, BROWSE_LIBRARY is the gallery pick and TAKE_PICTURE
	 * is the camera capture.
	 */
	private static int REQUEST_USER_RATING = 2;
	/**
	 * The `what` codes that messageHandler switches on. CHECK_IN_SUCCESSFUL shares the value 2
	 * with REQUEST_USER_RATING, but one travels in a Message and the other as an activity request
	 * code, so they never meet in the same switch.
	 */
	private final static int PHOTO_UPLOAD_SUCCESSFUL = 1;
	private final static int CHECK_IN_SUCCESSFUL = 2;
	private final static int PHOTO_UPLOAD_FAILED = 3;
	private final static int CHECK_IN_FAILED = 4;

	private InputMethodManager mInputManager;
	Context mContext;
	Activity mActivity;
	MamaBearUtil mMamaBearUtil;
	/**
	 * Static preferences reference assigned only by the upload thread in sendPhoto; the other
	 * methods declare a local of the same name that hides this field.
	 */
	static SharedPreferences aSharedSettings;
	Animation animationShapeMenuBottomSlideOut;
	Animation animationShapeMenuBottomSlideIn;
	Animation animationEmojiBottomSlideOut;
	Animation animationEmojiBottomSlideIn;
	Animation defaultAnim;
	private ProgressDialog mProgressDialog;
	ListView mNewsFeed;
	boolean mIsFamilyView = true;
	Button mTextButton;
	Button mEmojiButton;
	Button mPhotoButton;
	Button deleteButton;
	GridView mTextGridView;
	GridView mEmojiGridView;
	ImageView thumbImageView;
	private ArrayList<NewsFeedItem> mNewsFeedList;
	private NewsFeedListAdapter mNewsAdapter;
	private MoPubAdAdapter mAdAdapter;
	boolean mHasPlacesAlerts;
	boolean mHasDrivingAlerts;
	FacebookCredentialsResponse mFacebook;
	InstagramCredentialsResponse mInstagram;
	TwitterCredentialsResponse mTwitter;
	boolean mIsUsingTumblr;
	boolean mIsSubscribed;
	boolean mIsRenewalPeriod;
	String mPaidThroughDate;

	RelativeLayout mStatusEditTextRelativeLayout;
	EditText mStatusEditText;
	/**
	 * Static messenger state. Because these flags belong to the class rather than the instance,
	 * they outlive a recreated activity for as long as the process lives.
	 */
	static boolean isEmojiUp = false;
	static boolean isTextUp = false;
	/**
	 * True while the messenger is in compose mode. expandTextEdit sets it, backButtonPressed
	 * clears it, and onBackPressed reads it to decide whether Back collapses the messenger or
	 * leaves the screen.
	 */
	static boolean isExpanded = false;
	static String selectedMsg = null;
	/**
	 * Text to send with the next check-in. It is saved before the camera or gallery opens so typed
	 * text survives the switch, and processUserAction empties it after a successful check-in.
	 */
	static String customMsg = "";

	String[] cubMsgArray;
	/**
	 * File URI the camera writes into. takePhoto sets it, onActivityResult reads it back, and
	 * onSaveInstanceState keeps it across process death.
	 */
	static Uri imageUri = null;
	/**
	 * Read only inside the isForCub branch of sendCheckInRequest.
	 */
	static String itsCubsAction = "CHECK_IN";
	/**
	 * Emoji code sent with the check-in. It is set from the emoji grid, cleared when a photo is
	 * attached or the attachment is deleted, and reset after a successful check-in.
	 */
	static String itsCubsEmoji = "";
	static String itsDeviceId = "";
	/**
	 * JSON body returned by the media upload, attached to the check-in as mediaUrls and cleared by
	 * processUserAction after success.
	 */
	private static JSONObject mediaUrlObject = null;
	/**
	 * Encoded image bytes waiting to be uploaded. When this is non-null, sendMessage uploads the
	 * photo before checking in; otherwise it checks in directly. The upload thread and the emoji
	 * and delete actions clear it.
	 */
	static byte[] mediaByte = null;
	static Bitmap mediaBitmap = null;
	boolean mIsInPostMode = false;
	/**
	 * Separately inflated messenger row handed to both adapters. It stays null until
	 * createMessengerAlertRow runs.
	 */
	private View mMessengerAlertRow;
	/**
	 * Check-in sent most recently. sendCheckInRequest sets it only after the server call returns,
	 * and insertLastCheckInRequest consumes it on the next feed build.
	 */
	CheckIn mLastCheckInRequest;
	/**
	 * List position for the native ad in the ad-wrapping adapter. addAlerts sets it on every
	 * rebuild, before the handler creates that adapter.
	 */
	private int mNativeAdPosition;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initializeVariables, because that method finds the feed,
		// grids and messenger views in it.
		setChildLayout(R.layout.fragment_news);
		setActionBarMenuTitle(getString(R.string.action_bar_map));
		setCurrentTabState(MamaBearKey.NEWS_TAB);

		Logger.c("NewsFragmentView:onCreateView");

		// The camera's photo file is known again after the process was killed while it was open.
		if (imageUri == null && savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable("imageUri");
		}
		initializeVariables();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without this, a camera result delivered to a freshly started process would have no file
		// to read.
		outState.putParcelable("imageUri", imageUri);
	}

	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Clears every notification this app posted each time the screen regains focus, since the
        // feed now shows that activity.
        if (hasFocus){
    	    NotificationManager mNotificationManager =
    	    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	    mNotificationManager.cancelAll();
        }
    }
	
	
	/**
	 * Binds the feed list, builds the slide animations, wires the emoji grid and sets up the
	 * messenger. The animations must exist before any listener can start them, which is why they
	 * are built here first.
	 */
	private void initializeVariables() {
		Logger.c("NewsFragmentView:initializeVariables");

		mContext = this;
		mActivity = this;

		mMamaBearUtil = new MamaBearUtil(this);
		
		mNewsFeedList = new ArrayList<NewsFeedItem>();
		mNewsFeed = (ListView) mRootView.findViewById(R.id.NewsFeed);

		mInputManager = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		animationShapeMenuBottomSlideOut = setShapeMenuLayoutAnimUp();
		animationShapeMenuBottomSlideIn = setShapeMenuLayoutAnimDown();
		animationEmojiBottomSlideIn = setEmojiAnimDown();
		animationEmojiBottomSlideOut = setEmojiAnimUp();
		defaultAnim = setAnimUp();

		mEmojiGridView = (GridView) findViewById(R.id.emojiGridView);
		// Grid position maps one-to-one onto the images array, so position 0 is the first
		// drawable.
		mEmojiGridView
				.setAdapter(new ImageGridViewAdapter(NewsView.this, images));
		mEmojiGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						mEmojiGridView.startAnimation(animationEmojiBottomSlideOut);
						// Choosing an emoji drops any photo by nulling mediaByte and mediaBitmap.
						// sendMessage then takes the direct check-in path and sends the emoji
						// instead.
						selectedImage = images[position];
						mediaByte = null;
						mediaBitmap = null;
						thumbImageView.setImageResource(images[position]);
						thumbImageView.setVisibility(View.VISIBLE);
						deleteButton.setVisibility(View.VISIBLE);
						itsCubsEmoji = mMamaBearUtil.getCubsEmoji(selectedImage);
						makeDefaultButtonState();
					}
				});

		// isForCub is a constant false here, so the text grid is never created and mTextGridView
		// stays null. backButtonPressed null-checks it for that reason.
		boolean isForCub = false;
		if (isForCub) {

			mTextGridView = (GridView) findViewById(R.id.textGridView);
			mTextGridView.setAdapter(new TextGridViewAdapter(NewsView.this,
					cubMsgArray, typeFaceGothamLight));
			mTextGridView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {
							mTextGridView.startAnimation(animationShapeMenuBottomSlideOut);
							selectedMsg = cubMsgArray[position];
							mStatusEditText.setText(selectedMsg);
							makeDefaultButtonState();
						}
					});
		}

		// Must run after the emoji grid is set up, because the button listeners it attaches drive
		// that grid.
		setupMessenger();
	}

	@Override
	public void populateNewsFeed() {
		Logger.c("populateNewsFeed");
		
		setMessengerVisibility();
		
		downloadNewsItems();
	}

	/**
	 * The messenger widgets are visible only while the Family entry is selected; any single cub
	 * hides them.
	 */
	private void setMessengerVisibility() {
		SharedPreferences aSharedSettings = getSharedPreferences(
				"MamaBearPreferences", Context.MODE_PRIVATE);
		
		int currentUserId = aSharedSettings.getInt("currentUserId", NavDrawerItem.FAMILY_USER_ID);

		RelativeLayout messengerStatusText = (RelativeLayout) findViewById(R.id.statusEditTextRelativeLayout);
		LinearLayout messengerButtons = (LinearLayout) findViewById(R.id.statusEditTextButtons);
		
		// Show the Messenger only in the Family view
		if (currentUserId == NavDrawerItem.FAMILY_USER_ID) {
			messengerStatusText.setVisibility(View.VISIBLE);
			messengerButtons.setVisibility(View.VISIBLE);
		} else {
			messengerStatusText.setVisibility(View.GONE);
			messengerButtons.setVisibility(View.GONE);
		}		
	}


	/**
	 * The progress dialog is shown on the main thread. The fetch itself runs on a new thread,
	 * because populateUserAlerts blocks on network calls and thread joins.
	 */
	private void downloadNewsItems() {
		Logger.c("downloadNewsItems");
		// An earlier fetch's dialog still showing serves this one too.
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
			mProgressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
		}

		//
		// Create and start a new thread to download Alerts from the Web Service
		// When the web service call has completed, start listening and handling the 
		// messages that alert data was downloaded.
		//
		Thread fetchUserAlerts = new Thread(new Runnable() {
			public void run() {
				populateUserAlerts();
			}
		});
		fetchUserAlerts.start();
	}

	/**
	 * Runs on a worker thread. It launches one thread per service call, waits for them all, packs
	 * the results into a MessageObject and hands it to mNewsFeedHandler on the main thread.
	 */
	private void populateUserAlerts() {
		Logger.c("populateUserAlerts");
		
		SharedPreferences aSharedSettings = getSharedPreferences("MamaBearPreferences", MODE_PRIVATE);
		final int currentUserId = aSharedSettings.getInt("currentUserId", NavDrawerItem.FAMILY_USER_ID);

		final MessageObject message = new MessageObject();

		// Family view asks for alerts with an empty id list, while a single cub passes its own id
		// as the only element.
		long[] userIdList;
		if (currentUserId == NavDrawerItem.FAMILY_USER_ID){
			userIdList = new long[0];
			mIsFamilyView = true;
		} else {
			userIdList = new long[1];
			userIdList[0] = currentUserId;
			mIsFamilyView = false;
		}

		try {
			// Each request gets its own thread so the calls overlap rather than run one after
			// another; results land in fields or in the shared MessageObject.
			Thread getSubscriptionStatus = new Thread(new Runnable() {
				public void run() {
					SubscriptionStatus subscription = mMamaBearUtil.isSubscribed();
					mIsSubscribed = subscription.isSubscribed;
					// paidThroughEpoch is read as milliseconds, since Date(long) takes
					// milliseconds. The formatted MM/dd/yyyy text later replaces DATE in the
					// renewal notice.
					Date paidThroughDate = new Date(subscription.paidThroughEpoch);
					mIsRenewalPeriod = mMamaBearUtil.isRenewalPeriod(paidThroughDate);
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"MM/dd/yyyy");
					mPaidThroughDate = dateFormat.format(paidThroughDate);				
				}
			});

	
			Thread getUserAlerts = new Thread(new Runnable() {
				public void run() {
					try {
						MbServices services = new MbServices(mContext);
						// A service error is only logged, which leaves message.alerts null;
						// addAlerts then adds no alert rows at all.
						message.alerts = services.getAlerts(userIdList);
					} catch (MbServices.MamaBearServicesError e) {
						Logger.e(e.getMessage());
					}
				}
			});
			Thread getTwitterCredentials = new Thread(new Runnable() {
				public void run() {
					try {
						MbServices services = new MbServices(mContext);
						mTwitter = services.getTwitterCredentials(currentUserId);
					} catch (MbServices.MamaBearServicesError e) {
						Logger.e(e.getMessage());
					}
				}
			});
			Thread getFacebookCredentials = new Thread(new Runnable() {
				public void run() {
					try {
						MbServices services = new MbServices(mContext);
						mFacebook = services.getFacebookCredentials(currentUserId);
					} catch (MbServices.MamaBearServicesError e) {
						Logger.e(e.getMessage());
					}
				}
			});
			Thread getInstagramCredentials = new Thread(new Runnable() {
				public void run() {
					try {
						MbServices services = new MbServices(mContext);
						mInstagram = services.getInstagramCredentials(currentUserId);
					} catch (MbServices.MamaBearServicesError e) {
						Logger.e(e.getMessage());
					}
				}
			});
			Thread getTumblrCredentials = new Thread(new Runnable() {
				public void run() {
					MbServices services = new MbServices(mContext);
					mIsUsingTumblr = services.isTumblrValidated(currentUserId);
				}
			});
			Thread getDrivingAlertStatus = new Thread(new Runnable() {
				public void run() {
					MbServices services = new MbServices(mContext);
					mHasDrivingAlerts = services.hasDrivingAlerts(currentUserId);
				}
			});
			Thread getSafePlaceAlertStatus = new Thread(new Runnable() {
				public void run() {
					MbServices services = new MbServices(mContext);
					mHasPlacesAlerts = services.hasSafePlaces(currentUserId);
				}
			});
	
			// Family view starts only the subscription and alert threads. The other six thread
			// objects are built but never started, so their fields keep whatever values they held
			// before.
			if (currentUserId == NavDrawerItem.FAMILY_USER_ID) {
				getSubscriptionStatus.start();
				getUserAlerts.start();

				getSubscriptionStatus.join();
				getUserAlerts.join();
			} else {			
				getSubscriptionStatus.start();
				getUserAlerts.start();
				getTwitterCredentials.start();
				getFacebookCredentials.start();
				getInstagramCredentials.start();
				getTumblrCredentials.start();
				getDrivingAlertStatus.start();
				getSafePlaceAlertStatus.start();
				
				// Every started thread is joined before the results are read, so the handler never
				// sees a half-filled MessageObject.
				getSubscriptionStatus.join();
				getUserAlerts.join();
				getDrivingAlertStatus.join();
				getInstagramCredentials.join();
				getTumblrCredentials.join();
				getFacebookCredentials.join();
				getTwitterCredentials.join();
				getSafePlaceAlertStatus.join();
			}
			
			// These fields are read only after every join has returned. In family view they are
			// never set, so MessageObject keeps its false defaults; a failed request counts as
			// not in use.
			if (currentUserId != NavDrawerItem.FAMILY_USER_ID) {
				message.isUsingTwitter = mTwitter != null && mTwitter.successful;
				message.isUsingFacebook = mFacebook != null && mFacebook.successful;
				message.isUsingInstagram = mInstagram != null && mInstagram.successful;
				message.isUsingTumblr = mIsUsingTumblr;
				message.isUsingSafePlaceAlerts = mHasPlacesAlerts;
				message.isUsingDrivingAlerts = mHasDrivingAlerts;
			}
			
			// mNewsFeedHandler is created as a field during activity construction on the main
			// thread. handleMessage therefore runs where the ListView and adapters may be touched.
			final Message alertListMessage = mNewsFeedHandler.obtainMessage();
			alertListMessage.obj = message;
			mNewsFeedHandler.sendMessage(alertListMessage);
						
		} catch (Exception e) {
			
			Logger.e(e.getMessage(), e);
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Carries the fetch results from the worker thread to mNewsFeedHandler. The flags default to
	 * false, which is what family view leaves them as.
	 */
	private class MessageObject
	{
		ArrayList<UserAlert> alerts;
		boolean isUsingTwitter = false;
		boolean isUsingFacebook = false;
		boolean isUsingInstagram = false;
		boolean isUsingTumblr = false;
		boolean isUsingSafePlaceAlerts = false;
		boolean isUsingDrivingAlerts = false;
	}

	/**
	 * Rebuilds mNewsFeedList from scratch. The order is: the cub header row for a single cub, then
	 * the renewal notice, then every alert with its divider, with ad and subscribe blocks mixed in
	 * for non-subscribers. Finally, any pending check-in is inserted at the top.
	 */
	private void addAlerts(MessageObject message, int aCurrentUserId) {
		Logger.c("addAlerts");

		try {
			// Old ad views are destroyed and the list is emptied before rows are added again, so
			// repeated refreshes never stack duplicates.
			clear_news_feed();

			if (aCurrentUserId != NavDrawerItem.FAMILY_USER_ID) {
				// The single-cub view has a header and divider ahead of the alerts, which is why
				// its native ad sits further down than in family view.
				mNativeAdPosition = 3;

				final NewsFeedItem newsItem = new NewsFeedItem(aCurrentUserId,
						message.isUsingTwitter, message.isUsingFacebook, message.isUsingInstagram, 
						message.isUsingTumblr, message.isUsingSafePlaceAlerts, message.isUsingDrivingAlerts);

				mNewsFeedList.add(newsItem);

				final NewsFeedItem dividerItem = new NewsFeedItem(
						NewsFeedItem.NewsFeedType.DIVIDER);
				mNewsFeedList.add(dividerItem);
			}
			else {
				mNativeAdPosition = 1;
			}

			// The user's subscription is due to expire
			if (mIsRenewalPeriod) {
				String alertMessage = getString(R.string.renew_alert_message);
				NewsFeedItem newsItem = new NewsFeedItem(alertMessage.replace("DATE",
						mPaidThroughDate));

				mNewsFeedList.add(newsItem);

				final NewsFeedItem dividerItem = new NewsFeedItem(NewsFeedItem.NewsFeedType.DIVIDER);
				mNewsFeedList.add(dividerItem);
			}

			if (message.alerts != null) {

				// Worked spacing: at the 6th alert the counter jumps from 6 to 8, and the next
				// trigger becomes 8 + 8 + (0 or 1) = 16 or 17. The counter runs two ahead of the
				// alert number, so the next block lands before the 14th or 15th alert. That leaves
				// 8 or 9 alerts between blocks.
				int nextAdBannerIndex = 6;
				int minAdSpacing = 8;
				int alertCount = 0;

				for (UserAlert aCurrentAlert : message.alerts) {
					++alertCount;

					// Place ad in NewsFeed not a premium user
					if (!mIsSubscribed && alertCount == nextAdBannerIndex) {
						// The extra 2 pushes the counter ahead so the spacing formula below
						// measures from after the inserted block.
						alertCount = alertCount + 2;

						// Add banner ad to News Feed
						final NewsFeedItem newsItem = new NewsFeedItem();
						mNewsFeedList.add(newsItem);
						final NewsFeedItem newsFeedItem = new NewsFeedItem(NewsFeedItem.NewsFeedType.DIVIDER);
						mNewsFeedList.add(newsFeedItem);

						// Add subscribe to premium version
						final NewsFeedItem alertItem = new NewsFeedItem(
								getString(R.string.subscribe_alert_message));
						mNewsFeedList.add(alertItem);
						final NewsFeedItem dividerItem1 = new NewsFeedItem(
								NewsFeedItem.NewsFeedType.DIVIDER);
						mNewsFeedList.add(dividerItem1);

						// At least 8 more alerts before the next Ad Banner
						nextAdBannerIndex = alertCount + minAdSpacing + (int) (Math.random() * 2);						
					}

					final NewsFeedItem newsItem = new NewsFeedItem(aCurrentAlert);
					mNewsFeedList.add(newsItem);

					final NewsFeedItem dividerItem = new NewsFeedItem(NewsFeedItem.NewsFeedType.DIVIDER);
					mNewsFeedList.add(dividerItem);
				}
				
				// Runs only when alerts arrived, so a failed alert fetch keeps mLastCheckInRequest
				// for the next refresh.
				insertLastCheckInRequest(message);
			}
		} catch (IllegalStateException e) {
			Logger.e(e.getMessage());
			Crashlytics.logException(e);
		} catch (Exception e) {
			Logger.e(e.getMessage());
			Crashlytics.logException(e);
		}
	}

	private void insertLastCheckInRequest(MessageObject message) {
		// if we just sent a Check-In, make sure it's at the VERY top of this News Feed list.
		// The News Feed list returned might be a cached version from the server.
		if (mLastCheckInRequest != null && message.alerts.size() > 0) {
			// The match uses only the first alert's message text and user id. When they match,
			// the server has the check-in and mLastCheckInRequest is cleared.
			if (message.alerts.get(0).customMsg.equals( mLastCheckInRequest.message)
					&& message.alerts.get(0).userId == mLastCheckInRequest.userId) {
				// We already have the Check-in at the top of the list, take no action.
				Logger.pms("Determined the Check-In is already in the alert list");
				mLastCheckInRequest = null;
			}
			else {
				// The Check-In we just sent is not in the UserAlert list. Add it now.
				Logger.pms("Determined the Check-In is NOT in the alert list, adding here");
				UserAlert alert = new UserAlert();
				// The local row gets Integer.MAX_VALUE as its id. Its other fields come from the
				// check-in that was sent, with the address lines left blank.
				alert.alertId = Integer.MAX_VALUE;
				alert.alertTypeId = mLastCheckInRequest.alertTypeId;
				alert.userId = mLastCheckInRequest.userId;
				alert.type = UserAlert.AlertType.fromValue(mLastCheckInRequest.alertTypeId);
				alert.addressLine1 = "";
				alert.addressLine2 = "";
				alert.addressLine3 = "";
				alert.timeAgo = DateUtil.convertDateToAge(mContext, mLastCheckInRequest.date);
				alert.checkInType = AlertsUtil.getCheckInType(mLastCheckInRequest.emoji);
				alert.customMsg = mLastCheckInRequest.message;
				// mediaUrls is null when no photo was sent. optString returns an empty string for
				// any key the upload response lacked.
				if (mLastCheckInRequest.mediaUrls != null) {
					alert.originalUrl = mLastCheckInRequest.mediaUrls.optString("originalUrl", "");
					alert.scaledUrl = mLastCheckInRequest.mediaUrls.optString("scaledUrl", "");
					alert.thumbnailUrl = mLastCheckInRequest.mediaUrls.optString("thumbnailUrl", "");
				}
				final NewsFeedItem newsItem = new NewsFeedItem(alert);
				// Index 0 puts the check-in above every other row, including the cub header and
				// the renewal notice.
				mNewsFeedList.add(0, newsItem);
				final NewsFeedItem dividerItem = new NewsFeedItem(NewsFeedItem.NewsFeedType.DIVIDER);
				mNewsFeedList.add(1, dividerItem);
				mLastCheckInRequest = null;
			}
		}
	}

	/**
	 * Used for subscribers; the ListView gets the feed adapter directly, with no ads.
	 */
	private void createNewsFeedAdapter() {
		mNewsAdapter = new NewsFeedListAdapter(this, mNewsFeedList, mIsFamilyView,
				mMessengerAlertRow);
		mNewsFeed.setAdapter(mNewsAdapter);
	}

	/**
	 * Used for non-subscribers. The feed adapter is wrapped in an ad adapter that inserts one
	 * native ad at mNativeAdPosition, and the ViewBinder maps each ad field onto a view in the
	 * native ad layout.
	 */
	private void createMoPubNewsFeedAdapter() {
		mNewsAdapter = new NewsFeedListAdapter(this, mNewsFeedList, mIsFamilyView,
				mMessengerAlertRow);

		final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.news_feed_native_ad)
				.mainImageId(R.id.ivAdPhoto)
				.iconImageId(R.id.ivAdIcon)
				.textId(R.id.tvAdText)
				.callToActionId(R.id.call_to_action_text)
				.titleId(R.id.tvTitle)
				.build();
		final MoPubNativeAdPositioning.MoPubClientPositioning adPositioning =
				MoPubNativeAdPositioning.clientPositioning().addFixedPosition(mNativeAdPosition);
		final MoPubNativeAdRenderer adRenderer = new MoPubNativeAdRenderer(viewBinder);
		mAdAdapter = new MoPubAdAdapter(this, mNewsAdapter, adPositioning);
		mAdAdapter.registerAdRenderer(adRenderer);
		// The ListView is given the wrapper rather than mNewsAdapter, so the wrapper shifts feed
		// positions around the ad row.
		mNewsFeed.setAdapter(mAdAdapter);
		final RequestParameters myRequestParameters =
				new RequestParameters.Builder().build();
		mAdAdapter.loadAds(getString(R.string.mopub_native_ad_unit_id), myRequestParameters);
	}

	private Handler mNewsFeedHandler = new Handler() {
		@Override
		public void handleMessage(Message theMessage) {
			Logger.c("handleMessage");

			Logger.d("************ Building Alert List ***************");

			SharedPreferences aSharedSettings = getSharedPreferences(
					"MamaBearPreferences", Context.MODE_PRIVATE);
			// The selected user is read again here rather than passed along, because it decides
			// whether the cub header row is added.
			final int currentUserId = aSharedSettings.getInt("currentUserId", NavDrawerItem.FAMILY_USER_ID);

			if (theMessage.obj != null) {
				MessageObject message = (MessageObject) theMessage.obj;
				addAlerts(message, currentUserId);
			}

			// mIsSubscribed was written by the subscription thread, which populateUserAlerts
			// joined before posting this message.
			if (mIsSubscribed) {
				createNewsFeedAdapter();
			} else {
				createMoPubNewsFeedAdapter();
			}

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				// dismiss throws IllegalArgumentException if the dialog's window is no longer
				// attached to the window manager, for example after the activity has gone.
				try {
					mProgressDialog.dismiss();
				}
				catch(IllegalArgumentException e) {
					Crashlytics.logException(e);
					Logger.e("Exception occurred while dismissing Progress Dialog", e);
				}
			}

			// Runs after every feed build; the server's answer decides whether a prompt actually
			// appears.
			askForUserAppRating();
		}
		};

	/**
	 * Hides the keyboard, closes the text grid if it is open, and slides the emoji grid up. It
	 * then resets both buttons and highlights this one.
	 */
	private View.OnClickListener emojiButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FlurryAgent.logEvent("Add Emoticon");
			Logger.d("Emoticon button pressed");
			mInputManager.hideSoftInputFromWindow(
			        mStatusEditText.getWindowToken(),
			        InputMethodManager.RESULT_UNCHANGED_SHOWN);
			
			if (isTextUp) {
				mTextButton.startAnimation(animationShapeMenuBottomSlideOut);
				mTextGridView.setVisibility(View.INVISIBLE);
				isTextUp = false;
			}
			
			isEmojiUp = true;
			mEmojiGridView.setVisibility(View.VISIBLE);
			mEmojiGridView.clearAnimation();
			mEmojiGridView.startAnimation(animationEmojiBottomSlideIn);
			makeDefaultButtonState();
			mEmojiButton.setBackgroundColor(Color.WHITE);
			mEmojiButton.setTextColor(getResources().getColor(R.color.mamabear_orange));
			
			expandTextEdit();
		}
	};
	
	/**
	 * Asks for confirmation first. On yes, the emoji and media are cleared, so the next send is a
	 * plain check-in with no attachment.
	 */
	private View.OnClickListener deleteButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FlurryAgent.logEvent("Delete Message Image");
			
			displayAlertDialog(mContext, null, 
					getString(R.string.remove_attachment), 
					getString(R.string.yes), getString(R.string.no), 
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface theDialog, int theWhich) {
							itsCubsEmoji = "";
							mediaByte = null;
							mediaBitmap = null;
							deleteImage();	
						}
					}, null);
		}
	};
	/**
	 * Hides the emoji grid, switches to compose mode, highlights the photo button and offers the
	 * camera or the gallery.
	 */
	private View.OnClickListener photoButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FlurryAgent.logEvent("Attach Photo");
			boolean isForCub = false;
			if (isForCub) {
				mTextGridView.startAnimation(animationShapeMenuBottomSlideOut);
			}
			
			mEmojiGridView.startAnimation(animationEmojiBottomSlideOut);
			expandTextEdit();
			makeDefaultButtonState();
			mPhotoButton.setBackgroundColor(Color.WHITE);
			mPhotoButton.setTextColor(getResources().getColor(R.color.mamabear_orange));
			photoDialog();
		}
	};
	/**
	 * Only records the analytics event.
	 */
	private View.OnClickListener textButtonOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			FlurryAgent.logEvent("Add Text Message");
		}
	};
	
	private View.OnTouchListener statusEditTextOnTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning true consumes every touch, so the field's own focus and keyboard handling
			// never run; the keyboard is forced open here instead, and expandTextEdit requests
			// focus.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Logger.d("Touched messenger window");

				mInputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				
				expandTextEdit();	
			}
			return true;
		}
	};
	
	/**
	 * Only the first call after a collapse clears the placeholder text and switches the action bar
	 * title. Later calls keep whatever the user has already typed.
	 */
	private void expandTextEdit() {
		if (!isExpanded) {
			mStatusEditText.setText("");
			mStatusEditText.requestFocus();
			setActionBarMenuTitle(getString(R.string.action_bar_post));
		}
		isExpanded = true;
	}
	
	/**
	 * Shows the opt-out dialog to a non-subscriber at most once per preference store. The shown
	 * flag is written before the dialog opens, so a crash or quick exit still counts as shown.
	 */
	private void displaySubscriptionDialog() {
		SharedPreferences prefs = getSharedPreferences(
				"MamaBearPreferences", Context.MODE_PRIVATE);
		final boolean hasDisplayedSubscriptionDialog = prefs.getBoolean(
				"hasDisplayedSubscriptionDialog", false);
		
		if (mIsSubscribed == false && hasDisplayedSubscriptionDialog == false) {
			SharedPreferences.Editor editor = prefs.edit();				
			editor.putBoolean("hasDisplayedSubscriptionDialog", true);
			editor.apply();
			
			Intent intent = new Intent(this, NotSubscribedDialog.class);
			intent.putExtra(NotSubscribedDialog.INTENT_EXTRA_HEADER, 
					getString(R.string.would_you_like_to_opt_out));
			intent.putExtra(NotSubscribedDialog.INTENT_EXTRA_MESSAGE, 
					getString(R.string.upgrade_to_premium));
			intent.putExtra(NotSubscribedDialog.INTENT_EXTRA_SUBSCRIBE_LABEL,
					getString(R.string.subscription_dialog_upgrade));
			intent.putExtra(NotSubscribedDialog.INTENT_EXTRA_NOT_NOW_LABEL,
					getString(R.string.subscription_dialog_not_now));
			startActivity(intent);
		}
	}
	
	/**
	 * Lets the worker thread in askForUserAppRating start the review screen on the main thread; it
	 * was created there as a field.
	 */
	private Handler itsAppReviewHandler = new Handler() {
		@Override
		public void handleMessage(Message theMessage) {
			Logger.d("Prompting user to review the app");
			startActivityForResult(new Intent(mContext, AppReviewView.class), REQUEST_USER_RATING);
		}
		};
	
	/**
	 * Posts the user id to the server. The review screen is requested only when the response has
	 * status "success" and isUserRatedApp is false. Any network or JSON error is logged and
	 * tracked, and no prompt is shown.
	 */
	private void askForUserAppRating() {
		// Client side reviewer check service
		Thread aThread = new Thread(new Runnable() {
			public void run() {
				try {
					
					JSONObject json = new JSONObject();
					json.put("userId", mMamaBearUtil.getMamaUserId());
					
					MbHttp rest = new MbHttp(mContext);
					rest.setServiceName("/users/askedForRating");
					rest.setJsonData(json);
					rest.httpPost();

					JSONObject response = new JSONObject(rest.getResponse());

					if ((response.getString("status").equals("success")) && (response.getBoolean("isUserRatedApp") == false)) {
						itsAppReviewHandler.sendEmptyMessage(1);
					}

				}
				catch (MbHttp.MamaBearNetworkError e) {
					EasyTracker.getTracker().trackException(e.getMessage(), false);
					Logger.e("Exception occurred while rating mamabear", e);
				}
				catch (JSONException e) {
					EasyTracker.getTracker().trackException(e.getMessage(), false);
					Logger.e("Exception occurred while rating mamabear", e);
				}
				catch (Exception e) {
					EasyTracker.getTracker().trackException(e.getMessage(), false);
					Logger.e("Exception occurred while rating mamabear", e);
				}
			}
		});

		aThread.start();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A rating returned with RESULT_OK is passed on from the "Rating" extra, defaulting to
		// DID_NOT_RATE. A cancel is recorded as RATING_CANCELED, and any other result code changes
		// nothing.
		if (requestCode == REQUEST_USER_RATING) {
			if (resultCode == RESULT_OK) {
				int userRating = data.getIntExtra("Rating", AppReviewView.DID_NOT_RATE);
				updateAppRating(userRating);
			} else if(resultCode == RESULT_CANCELED) {
				updateAppRating(AppReviewView.RATING_CANCELED);
			} else {
				// Failure - make no changes.	
				Logger.e("AppReviewView returned a failure");
			}
		}
		else if (requestCode == ImageUtil.TAKE_PICTURE) { // Capture from camera
			// TAKE_PICTURE is the camera request from takePhoto. The photo is read back from
			// imageUri, which takePhoto set before starting the camera.
			makeDefaultButtonState();
			if (resultCode == RESULT_OK) {
				itsCubsEmoji = "";
				// Notifies observers of imageUri that its content has changed.
				getContentResolver().notifyChange(imageUri, null);

				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A sample size of 4 decodes a quarter of the width and height, so a 4000x3000
					// photo loads as 1000x750, a sixteenth of the pixels.
					options.inSampleSize = 4;

					ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(imageUri, "r");
					FileDescriptor fd = pfd.getFileDescriptor();

					Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);

					// A null bitmap means the file could not be decoded; in that case a message is
					// shown and no attachment is set.
					if (bitmap != null && bitmap.getHeight() != -1 && bitmap.getWidth() != -1) {
						Bitmap adjustedBitmap = ImageUtil.rotateBitmapIfNecessary(imageUri, bitmap);
						mediaBitmap = ImageUtil.scaleImageWithKeepProportion(adjustedBitmap);
						mediaByte = ImageUtil.convertBitmapImageToByteArray(mediaBitmap);
						displayPhotoToImageView(mediaBitmap);
					} else {
						ToastMsgUtil.showMessage(getString(
								R.string.failed_to_load_photo_message), this);
					}
				} catch (Exception e) {
					Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT)
							.show();
					Logger.e(e.getMessage(), e);
				}
			}
		} else if (requestCode == ImageUtil.BROWSE_LIBRARY) { // Pick from gallery
			makeDefaultButtonState();
			if (resultCode == RESULT_CANCELED) {
				// resultCode == RESULT_CANCELED if closed the gallery from back
				Logger.d("resultCode == RESULT_CANCELED");
			} else if ((data.getExtras() != null) && data.getExtras().containsKey("data")) {
				// From the gallery
				itsCubsEmoji = "";
				Bitmap photo = (Bitmap) data.getExtras().get("data");
				mediaBitmap = ImageUtil.scaleImageWithKeepProportion(photo);
				mediaByte = ImageUtil.convertBitmapImageToByteArray(mediaBitmap);
				displayPhotoToImageView(mediaBitmap);
			} else if (resultCode == RESULT_OK && data.getData() != null) {
				// From the gallery
				itsCubsEmoji = "";
				Uri dataUri = data.getData();

				// Find the orientation of the picture
				String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
				// The orientation column gives the picture's rotation in degrees. The matrix
				// applies that rotation when the bitmap is copied below.
				Cursor cur = getContentResolver().query(dataUri, orientationColumn, null, null, null);
				int orientation = -1;
				if (cur != null && cur.moveToFirst()) {
					orientation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
					cur.close();
				}
				// Rotate correctly
				Matrix matrix = new Matrix();
				matrix.postRotate(orientation);

				// Open the selected image as bitmap, through the content resolver, which serves
				// pickers that give no file path as well
				try {
					InputStream aInputStream = getContentResolver().openInputStream(dataUri);
					BufferedInputStream aBufferedstream = new BufferedInputStream(aInputStream);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 4;
					mediaBitmap = BitmapFactory.decodeStream(aBufferedstream, null, options);
					mediaBitmap = Bitmap.createBitmap(mediaBitmap, 0, 0, mediaBitmap.getWidth(),
							mediaBitmap.getHeight(), matrix, false);
					// Add border 
					int border = 10;
					final Bitmap bmpWithBorder = Bitmap.createBitmap(
							mediaBitmap.getWidth() + 2*border, 
							mediaBitmap.getHeight() + 2*border, 
							mediaBitmap.getConfig());
					Canvas canvas = new Canvas(bmpWithBorder);
					canvas.drawColor(Color.WHITE);
					canvas.drawBitmap(mediaBitmap, border, border, null);
					mediaByte = ImageUtil.convertBitmapImageToByteArray(bmpWithBorder);
					mediaBitmap = bmpWithBorder;
					// Show the bordered photo
					displayPhotoToImageView(bmpWithBorder);

				} catch (Exception e) {
					Crashlytics.logException(e);
					Logger.e(e.getMessage(), e);
				}
			} else {
				Logger.d("else");
			}
		} else {
			// Request codes this screen does not own are handed to the parent class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Sends the rating on a worker thread, as "Not Now", "Canceled" or the star count as text. If
	 * the server confirms it, 4 or 5 stars opens the store page and 1 to 3 opens a contact form
	 * pre-filled with the user's stored name and email.
	 */
	void updateAppRating(final int userRating) {
		new Thread(new Runnable() {
            public void run() {
            	try {
			    	JSONObject json = new JSONObject();
			    	json.put("userId", mMamaBearUtil.getMamaUserId());
			    	if (userRating == AppReviewView.DID_NOT_RATE)
			    		json.put("rating_type", "Not Now");
			    	else if (userRating == AppReviewView.RATING_CANCELED)
			    		json.put("rating_type", "Canceled");
			    	else
			    		json.put("rating_type", Integer.toString(userRating));
					
					MbHttp rest = new MbHttp(mContext);
					rest.setServiceName("/users/updateAppRating");
					rest.setJsonData(json);
					rest.httpPost();

					JSONObject response = new JSONObject(rest.getResponse());
					// The response's status here is a boolean, unlike the "success" string that
					// askForUserAppRating checks.
					boolean isUpdated = response.getBoolean("status");
					
					if (isUpdated) {
						if (userRating >= 4 && userRating <= 5) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mimevo.mamabear"));
							startActivity(intent);
						}
						else if (userRating >= 1 && userRating <= 3) {
							SharedPreferences aSharedSettings = getSharedPreferences(
									"MamaBearPreferences", Context.MODE_PRIVATE);
							String userId = aSharedSettings.getString("mamaUserId", "");
							String name = aSharedSettings.getString("mamaName", "");
							// Falls back to the support address both when no email is stored and
							// when the stored one is blank.
							String email = aSharedSettings.getString("mamaEmail", getString(R.string.support_email));
							//Prefill e-mail if there isn't one
							if (email.trim().equals("")) {
								email = getString(R.string.support_email);	
							}

							Config config = new Config("feedback.example"); 
							config.identifyUser(userId, name, email); 

							UserVoice.init(config, mContext);
							UserVoice.launchContactUs(mContext);	
						}
					}
					else {
						Logger.e("Server responded to updateAppRating with a failure for user_id = " + mMamaBearUtil.getMamaUserId());						
					}
				} catch (MbHttp.MamaBearNetworkError e) {
					EasyTracker.getTracker().trackException(e.getMessage(), false); 
					Logger.e("Exception occurred while rating app", e);
				} catch (JSONException e) {
					EasyTracker.getTracker().trackException(e.getMessage(), false); 
					Logger.e("Exception occurred while rating app", e);
				} catch (Exception e) {
					EasyTracker.getTracker().trackException(e.getMessage(), false); 
					Logger.e("Exception occurred while rating app", e);
				}
            }
        }).start();
    }
	
	@Override
	protected void updateUserId() {
		Logger.d("Entered the News Feed version of updateUserId");
	}

	@Override
	public void onStart() {
		Logger.c("NewsFragmentView:onStart");
		super.onStart();
	}

	@Override
	public void onResume() {
		Logger.c("NewsFragmentView:onResume");
		super.onResume();
		FlurryAgent.logEvent("News Feed");
		
		SharedPreferences prefs = getSharedPreferences("MamaBearPreferences", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		int currentUserId = prefs.getInt("currentUserId", NavDrawerItem.FAMILY_USER_ID);

		//If a user who was a Child and is now deleted is currently selected, change currentUserId to Family View.
		if (currentUserId != NavDrawerItem.FAMILY_USER_ID) {
			String cubName = mMamaBearUtil.getCubName(currentUserId);
			// An empty name from getCubName is treated as a cub that has been deleted.
			if (cubName.isEmpty()) {
				editor.putInt("currentUserId", NavDrawerItem.FAMILY_USER_ID);
				currentUserId = NavDrawerItem.FAMILY_USER_ID;
				
				ActionBar actionBar = getActionBar();
				if (actionBar != null) {
					actionBar.setTitle(getString(R.string.family));
				}
			}
		}
		
		prefs.getBoolean("subscriptionChangedFlag", false);

		// The flag is reset to false on every resume, whatever it held before.
		editor.putBoolean("subscriptionChangedFlag", false);
		// commit writes synchronously, so both the user id reset and the flag are stored before
		// populateNewsFeed reads currentUserId.
		editor.commit();

		if (currentUserId == NavDrawerItem.FAMILY_USER_ID) {
			mIsFamilyView = true;
		} else {
			mIsFamilyView = false;
		}
	
		populateNewsFeed();
	}

	@Override
	public void onPause() {
		Logger.c("NewsFragmentView:onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		Logger.c("NewsFragmentView:onStop");
		super.onStop();
	}

	/**
	 * Destroys the banner and native ads from the previous adapters before emptying the row list.
	 * addAlerts calls it before each rebuild, and onDestroy calls it on teardown; nothing happens
	 * until the ListView has been bound.
	 */
	private void clear_news_feed() {
		if (mNewsFeed != null) {
			if (mNewsAdapter != null) {
				mNewsAdapter.destroyBannerAd();
			}
			if (mAdAdapter != null) {
				mAdAdapter.destroy();
			}
			if (mNewsFeedList != null) {
				mNewsFeedList.clear();
			}
		}
	}

	@Override
	public void onDestroy() {
		Logger.c("NewsFragmentView:onDestroy");
		clear_news_feed();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// While composing, Back collapses the messenger instead of leaving the screen.
		if (isExpanded) {
			backButtonPressed();
		} else if (mIsInPostMode) {
			backButtonPressed();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Restores the collapsed messenger: placeholder text, default buttons, hidden grids and the
	 * map title. deleteImage only hides the thumbnail. sendMessage calls this right after starting
	 * a photo upload that still reads mediaByte, which is why mediaByte and itsCubsEmoji are left
	 * alone.
	 */
	private void backButtonPressed() {
		if (isExpanded) {
			Logger.d("Removing focus from the messenger");
			deleteImage();
			isExpanded = false;
			mStatusEditText.setText(getString(R.string.send_message_to_family));
			makeDefaultButtonState();
			if (mEmojiGridView.getVisibility() == View.VISIBLE) {
				mEmojiGridView.startAnimation(animationEmojiBottomSlideOut);
			}
			setActionBarMenuTitle(getString(R.string.action_bar_map));
			//remove focus
			mStatusEditText.clearFocus();			
			
			if (mTextGridView != null) {
				mTextGridView.startAnimation(animationShapeMenuBottomSlideOut);
			}
			
		} else if (mIsInPostMode) {
			// The post-mode branch resets the text field inside mMessengerAlertRow rather than the
			// activity's own messenger field.
			EditText message = (EditText) mMessengerAlertRow.findViewById(R.id.statusEditText);

			message.setText(getString(R.string.send_message_to_family));
			message.clearFocus();

			setActionBarMenuTitle(getString(R.string.action_bar_map));
		}
	}

	/**
	 * Puts every messenger button back to white text on orange. Callers then highlight the one
	 * button that is active.
	 */
	private void makeDefaultButtonState() {
		boolean isForCub = false;
		if (isForCub) {
			mTextButton.setTextColor(Color.WHITE);
			mTextButton.setBackgroundColor(getResources().getColor(R.color.mamabear_orange));
		}
		mEmojiButton.setTextColor(Color.WHITE);
		mEmojiButton.setBackgroundColor(getResources().getColor(R.color.mamabear_orange));
		mPhotoButton.setTextColor(Color.WHITE);
		mPhotoButton.setBackgroundColor(getResources().getColor(R.color.mamabear_orange));
	}
	
	/**
	 * Moves the view down by twice its own height over 400 ms, then hides the text grid when it
	 * finishes. Only the inner animation is returned; the AnimationSet is built and then dropped.
	 */
	public Animation setShapeMenuLayoutAnimUp() {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
																								 Animation.RELATIVE_TO_SELF, 0.0f,
																					 Animation.RELATIVE_TO_SELF, 0.0f,
																					 Animation.RELATIVE_TO_SELF, 2.0f);
		animation.setDuration(400);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mTextGridView.setVisibility(View.INVISIBLE);
			}
		});
		set.addAnimation(animation);
		return animation;
	}

	/**
	 * Slides the view in from twice its height below back to its place over one second.
	 * setFillAfter keeps it at the end position.
	 */
	public Animation setShapeMenuLayoutAnimDown() {
		TranslateAnimation translation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
																						 Animation.RELATIVE_TO_SELF, 0.0f,
																						 Animation.RELATIVE_TO_SELF, 2.0f,
																						 Animation.RELATIVE_TO_SELF, 0.0f);
		translation.setDuration(1000);
		translation.setFillAfter(true);
		return translation;
	}

	/**
	 * Same slide-out as setShapeMenuLayoutAnimUp, except that it hides the emoji grid when it
	 * ends.
	 */
	public Animation setEmojiAnimUp() {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
																								 Animation.RELATIVE_TO_SELF, 0.0f,
																					 Animation.RELATIVE_TO_SELF, 0.0f,
																					 Animation.RELATIVE_TO_SELF, 2.0f);
		animation.setDuration(400);
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mEmojiGridView.setVisibility(View.INVISIBLE);
			}
		});
		
		set.addAnimation(animation);
		return animation;
	}
	
	

	
	public Animation setEmojiAnimDown() {
		TranslateAnimation translation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
																						 Animation.RELATIVE_TO_SELF, 0.0f,
																						 Animation.RELATIVE_TO_SELF, 2.0f,
																						 Animation.RELATIVE_TO_SELF, 0.0f);
		translation.setDuration(1000);
		translation.setFillAfter(true);
		return translation;
	}

	/**
	 * A zero-length slide-out whose only effect is the listener hiding both grids at once.
	 */
	public Animation setAnimUp() {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
																								 0.0f,
																								 Animation.RELATIVE_TO_SELF,
																								 0.0f, Animation.RELATIVE_TO_SELF,
																								 0.0f, Animation.RELATIVE_TO_SELF,
																								 2.0f);
		animation.setDuration(0);
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mEmojiGridView.setVisibility(View.INVISIBLE);
				mTextGridView.setVisibility(View.INVISIBLE);
			}
		});
		
		set.addAnimation(animation);
		return animation;
	}
	
	
	/**
	 * Clears only the thumbnail and the delete button; the stored media is not touched.
	 */
	private void deleteImage() {
		thumbImageView.setImageBitmap(null);
		thumbImageView.setVisibility(View.GONE);
		deleteButton.setVisibility(View.INVISIBLE);
	}


	/**
	 * Both choices keep any typed text in customMsg before another activity opens. Results come
	 * back as TAKE_PICTURE (camera) or BROWSE_LIBRARY (gallery).
	 */
	private void photoDialog() {
		AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(this);

		aDialogBuilder
				.setMessage("Choose a media:")
				.setCancelable(true)
				.setPositiveButton(getString(R.string.take_photo),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface theDialog, int theId) {
								// takePhoto saves the typed text itself before starting the
								// camera.
								takePhoto();
							}
						})
				.setNegativeButton(getString(R.string.choose_from_library),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface theDialog, int theId) {
								// Check if message is empty
								if (validEditText(mStatusEditText)) {
									customMsg = mStatusEditText.getText().toString();
								}

								Intent pickIntent = new Intent(Intent.ACTION_PICK,
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								pickIntent.setType("image/*");

								startActivityForResult(pickIntent, ImageUtil.BROWSE_LIBRARY);
							}
						});
		AlertDialog aAlertDialog = aDialogBuilder.create();
		aAlertDialog.show();
	}

	/**
	 * True only for a non-null field holding at least one character.
	 */
	public boolean validEditText(EditText editText) {
		return editText != null && editText.getText() != null && editText.getText().toString() != null && editText.getText().toString().length() > 0;
	}
	
	/**
	 * Always writes to the same file, Pic2.jpg, in a mamabear folder on external storage, so each
	 * capture overwrites the last. imageUri is recorded before the camera starts so
	 * onActivityResult can read the file back.
	 */
	private void takePhoto() {
		// Check if message is empty
		if (validEditText(mStatusEditText)) {
			customMsg = mStatusEditText.getText().toString();
		}

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File folder = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/mamabear");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File photo = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/mamabear", "Pic2.jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		imageUri = Uri.fromFile(photo);
		startActivityForResult(intent, ImageUtil.TAKE_PICTURE);
	}

	private void displayPhotoToImageView(Bitmap mediaBitmap) {
		thumbImageView.setImageBitmap(mediaBitmap);
		thumbImageView.setVisibility(View.VISIBLE);
		deleteButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows progress, hides the keyboard and captures the text. It then uploads the photo or
	 * checks in directly, and collapses the messenger straight away while the network work
	 * continues on other threads.
	 */
	public void sendMessage() {
		Logger.d("Sending message to server");
		if (!mProgressDialog.isShowing()) {
			mProgressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
			mProgressDialog.setCancelable(true);
		}	

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mStatusEditText.getWindowToken(), 0);
		
		// Empty text keeps the customMsg saved earlier, such as the text stored before the camera
		// opened.
		if (mStatusEditText.getText() != null && mStatusEditText.getText().length() > 0)
			customMsg = mStatusEditText.getText().toString();
		
		if (mediaByte != null) {
			sendPhoto();
		} else {
			checkInCurrentLocation();
		}

		backButtonPressed();
	}
	
	/**
	 * On a worker thread, POSTs the image as a multipart "media" part to the stored coordinate
	 * server URL plus "/media", using basic authentication. On success the JSON reply is stored in
	 * mediaUrlObject and PHOTO_UPLOAD_SUCCESSFUL is posted, which makes messageHandler start the
	 * check-in.
	 */
	public void sendPhoto() {
		new Thread(new Runnable() {
			public void run() {
				aSharedSettings = getSharedPreferences(
						"MamaBearPreferences", Context.MODE_PRIVATE);
				String url = aSharedSettings.getString("coordinateServerUrl", "");

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url + "/media");
				// Create the multipart entity
				try {
					MultipartEntity multipartEntity = new MultipartEntity(
							HttpMultipartMode.STRICT);
					ByteArrayBody imgBody = new ByteArrayBody(mediaByte, "image/jpeg", "upload.jpg");
					multipartEntity.addPart("media", imgBody);

					// Add the multipart statement to the post
					httpPost.setEntity(multipartEntity);
					httpPost.addHeader("Authorization", authorizationString(mMamaBearUtil.getCurrentUsersPhone(), mMamaBearUtil.getCurrentUsersPassword()));
					httpPost.addHeader("Accept", "application/json");

					// Create the connection
					HttpResponse response = httpclient.execute(httpPost);

					HttpEntity entity = response.getEntity();
					String responseString = EntityUtils.toString(entity);
					// A reply that is not JSON throws here, which falls into the failure path and
					// posts PHOTO_UPLOAD_FAILED.
					JSONObject respJsonObject = new JSONObject(responseString);

					// The attachment is cleared only once the upload has succeeded, so a failed
					// upload leaves it in place for another try.
					mediaByte = null;
					mediaBitmap = null;
					mediaUrlObject = respJsonObject;
				
					Bundle aData = new Bundle();
					aData.putString("object", String.valueOf(respJsonObject));

					Message aMessage = new Message();
					aMessage.what = PHOTO_UPLOAD_SUCCESSFUL;
					aMessage.setData(aData);
					messageHandler.sendMessage(aMessage);
				} catch (Exception e) {
					Logger.e(e.getMessage(), e);
				
					// Send error message
					Message aMessage = new Message();
					aMessage.what = PHOTO_UPLOAD_FAILED;
					messageHandler.sendMessage(aMessage);
				}
			}
		}).start();
	}
	
	/**
	 * Builds an HTTP Basic header from "user:password" as UTF-8 Base64 with no line breaks. For
	 * example, the credentials a and b give "Basic YTpi".
	 */
	private String authorizationString(String username, String password) {
		String authorization = null;
		String credentials = username + ":" + password;
		try {
			String b64encoded = Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP);
			authorization = "Basic " + b64encoded;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return authorization;
	}

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message theMessage) {
			if(theMessage.what == PHOTO_UPLOAD_SUCCESSFUL){
				checkInCurrentLocation();
			}
			else if(theMessage.what == CHECK_IN_SUCCESSFUL) {
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}	
				ToastMsgUtil.showSuccessMessage(getString(R.string.successful_check_in), 
						mActivity);	
				populateNewsFeed();
			}
			else if(theMessage.what == PHOTO_UPLOAD_FAILED) {
				if (mProgressDialog != null){
					mProgressDialog.dismiss();
				}	
				ToastMsgUtil.showSuccessMessage(getString(R.string.photo_upload_failed), 
						mActivity);	
			}
			else if (theMessage.what == CHECK_IN_FAILED) {
				if (mProgressDialog != null){
					mProgressDialog.dismiss();
				}	
				ToastMsgUtil.showSuccessMessage(getString(R.string.checkin_failed), 
						mActivity);					
			}
		}
	};
		
	/**
	 * Failures to start the location read are only logged here.
	 */
	private void checkInCurrentLocation() {
		try {			
			getCurrentLocation();		
		} catch (Exception e) {
			Logger.e("Exception occurred while doing check-in", e);
		}
	}
		
	/**
	 * Callback given to LocationUtil.readCurrentLocation; gotLocation receives the fix once it is
	 * available.
	 */
	LocationFinder.LocationResult locationResult = new LocationFinder.LocationResult() {
	@Override
	public void gotLocation(final Location theNewFix) {
			// A worker thread is used because the network calls below cannot run on the main
			// thread. With no connection or a null fix, the check-in is reported as failed.
			Thread aThread = new Thread() {

				@Override
				public void run() {
					Util aUtil = new Util(mContext);				
					// No connection or a null fix reports the check-in as failed without
					// contacting the server.
					if (aUtil.isInternetConnected() && theNewFix != null) {
						try {
							WifiUtil aWifiUtil = new WifiUtil(mContext, LocationService.getWifiInstance());
							boolean hasConnectedWifi = aWifiUtil.hasConnectedWifi();

							final SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");

							// With Wi-Fi connected, the fix is first passed through
							// LocationUtil.associateAndGetBestFix. Without Wi-Fi the raw fix is
							// sent either way, and the two branches differ only in what they log:
							// accuracy 120 m takes the first, and 800 m or no accuracy takes the
							// second.
							if (hasConnectedWifi) {
								Logger.d("Have WiFi connection");

								Location aBestFix = LocationUtil.associateAndGetBestFix(aWifiUtil, theNewFix, null);
								Date aBestFixDate = new Date(aBestFix.getTime());
								
								Logger.d("Determined best fix. Latitude = " + aBestFix.getLatitude() + 
										" Longitude = " + aBestFix.getLongitude() + " Accuracy = " + aBestFix.getAccuracy() +
										" Time = " + logDateFormat.format(aBestFixDate));
								processUserAction(aBestFix);
							} else if (theNewFix.hasAccuracy() && theNewFix.getAccuracy() < 500){
								final Date aNewFixDate = new Date(theNewFix.getTime());

								Logger.d("No Wifi and GPS fix is accurate within 500m Latitude = " + theNewFix.getLatitude() + 
										" Longitude = " + theNewFix.getLongitude() + " Accuracy = " + theNewFix.getAccuracy() +
										" Time = " + logDateFormat.format(aNewFixDate));
								processUserAction(theNewFix);
							} else {
								Logger.d("No Wifi and GPS fix is NOT accurate within 500m");

								final Date aNewFixDate = new Date(theNewFix.getTime());

								Logger.d("Using inaccurate GPS location Latitude = " + theNewFix.getLatitude() + 
										" Longitude = " + theNewFix.getLongitude() + " Accuracy = " + theNewFix.getAccuracy() +
										" Time = " + logDateFormat.format(aNewFixDate));
								processUserAction(theNewFix);
							}
						} catch (Exception theException) {
							Logger.e("Exception occurred while processing location result", theException);
						}	
					} else {
						messageHandler.sendEmptyMessage(CHECK_IN_FAILED);
					}
				}
			};
			aThread.start();
		}

		// Sends the location update, then the check-in; either throwing posts CHECK_IN_FAILED. On
		// success the message, emoji and media URLs are cleared after the success message is
		// posted.
		private void processUserAction(Location theBestFix) {
			try {
				sendLocationUpdate(theBestFix);
				sendCheckInRequest(theBestFix);
				
				final Message aMessage = new Message();
				aMessage.what = CHECK_IN_SUCCESSFUL;
				messageHandler.sendMessage(aMessage);
				customMsg = "";
				itsCubsEmoji = "";
				mediaUrlObject = null;
			}
			catch (Exception theException) {
				// Send error message
				final Message aMessage = new Message();
				aMessage.what = CHECK_IN_FAILED;
				messageHandler.sendMessage(aMessage);
			}
		}

		private void sendLocationUpdate(Location theBestCurrentFix) throws Exception {
			try {
				com.mimevo.mamabear.dto.Location aCubLocation = new com.mimevo.mamabear.dto.Location();

				// Locale.US forces a point as the decimal separator, and %.7f pads to seven
				// places, so 40.71 is sent as "40.7100000".
				aCubLocation.setLat(String.format(Locale.US, "%.7f", theBestCurrentFix.getLatitude()));
				aCubLocation.setLng(String.format(Locale.US, "%.7f", theBestCurrentFix.getLongitude()));

				SimpleDateFormat aDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
				Date aVisitedDate = new Date(theBestCurrentFix.getTime());
				// The time sent is the fix's own timestamp, not the current time.
				aCubLocation.setDateTime(aDateFormat.format(aVisitedDate));

				// Default values for fields not available here
				aCubLocation.setDistance("0");
				aCubLocation.setSpeed("0");
				aCubLocation.setTimeInView("0");
				aCubLocation.setStops("1");

				aCubLocation.setAccuracy(Float.toString(theBestCurrentFix.getAccuracy()));

				final MbServices services = new MbServices(mContext);
				services.sendLocationUpdate(mMamaBearUtil.getCurrentUsersPhone(), itsDeviceId, aCubLocation);

				// isForCub is false, so local alert evaluation never runs here.
				boolean isForCub = false;
				if (isForCub) {
					final AlertProcessor alertProcessor = new AlertProcessor(mContext);
					alertProcessor.evaluateAndCreateAlerts(aCubLocation);
				}
			} catch (MbServices.MamaBearServicesError e) {
				Logger.e(e.getMessage(), e);
				throw e;		
			} catch (Exception e) {
				Logger.e(e.getMessage(), e);
				Crashlytics.logException(e);
				throw e;		
			}
		}

		private void sendCheckInRequest(Location theBestCurrentFix) throws Exception {
			try {
				CheckIn aCheckIn = new CheckIn();

				// The check-in is stamped with the current time, unlike the location update, which
				// uses the fix time.
				aCheckIn.date = new Date();
				aCheckIn.emoji = itsCubsEmoji;
				aCheckIn.latitude = theBestCurrentFix.getLatitude();
				aCheckIn.longitude =theBestCurrentFix.getLongitude();
				aCheckIn.message = customMsg;
				aCheckIn.mediaUrls = mediaUrlObject;

				boolean isForCub = false;
				if (isForCub) {

					JSONArray aCubAlertsAssignmentArray = mMamaBearUtil.getCubsAlertAssignmentArray();
					JSONObject aCubAlertsAssignment = LocationUtil.getCubsAlertAssignment(itsCubsAction, aCubAlertsAssignmentArray);
					
					aCheckIn.type = UserAlert.AlertType.CHECK_IN.toString();
					aCheckIn.alertTypeId = UserAlert.AlertType.CHECK_IN.getValue();
					aCheckIn.userId = Integer.parseInt(mMamaBearUtil.getCubUserId());
					aCheckIn.userAlertAssignmentId = Integer.parseInt(aCubAlertsAssignment.getString("userAlertAssignmentId"));
				}
				else {
					aCheckIn.type = UserAlert.AlertType.GUARDIAN_CHECK_IN.toString();
					aCheckIn.alertTypeId = UserAlert.AlertType.GUARDIAN_CHECK_IN.getValue();
					aCheckIn.userId = Integer.parseInt(mMamaBearUtil.getMamaUserId());
					aCheckIn.userAlertAssignmentId = 0;
				}
	
				aCheckIn.username = mMamaBearUtil.getUserName(aCheckIn.userId);

				MbServices services = new MbServices(mContext);
				services.sendCheckIn(aCheckIn);
			
				// Stored only after sendCheckIn returns without throwing, so a failed send never
				// shows up as a pending row.
				mLastCheckInRequest = aCheckIn;
			} catch (MbServices.MamaBearServicesError e) {
				Logger.e(e.getMessage(), e);
				throw e;		
			} catch (Exception e) {
				Logger.e(e.getMessage(), e);
				Crashlytics.logException(e);
				throw e;		
			}
		}		
	};
	
	/**
	 * Returns whether LocationUtil could start reading the location. If it could not, the progress
	 * dialog is closed and an error is shown; otherwise the work continues in
	 * locationResult.gotLocation.
	 */
	private boolean getCurrentLocation() throws Exception {
		try {
			boolean isReadSuccessful = LocationUtil.readCurrentLocation(this, locationResult);
			if (!isReadSuccessful) {
				mProgressDialog.dismiss();
				ToastMsgUtil.showMessage(getString(R.string.read_location_error), this);
			}
			return isReadSuccessful;
		} catch (Exception theException) {
			Logger.e("Exception occurred while reading current location", theException);
			throw theException;
		}
	}

	/**
	 * Drawable id of the chosen emoji; it holds Integer.MAX_VALUE until the user picks one.
	 */
	int selectedImage = Integer.MAX_VALUE;
	/**
	 * Order defines the grid: position n in the emoji grid shows and selects images[n].
	 */
	public Integer[] images = { R.drawable.emoji_1, 
								R.drawable.emoji_2, 
								R.drawable.emoji_3, 
								R.drawable.emoji_4, 
								R.drawable.emoji_5, 
								R.drawable.emoji_6,
								R.drawable.emoji_7, 
								R.drawable.emoji_8,
								R.drawable.emoji_9,
								R.drawable.emoji_10,
								R.drawable.emoji_11,
								R.drawable.emoji_12,
								R.drawable.emoji_13,
								R.drawable.emoji_14,
								R.drawable.emoji_15,
								R.drawable.emoji_16, 
								R.drawable.emoji_17, 
								R.drawable.emoji_18, 
								R.drawable.emoji_19,
								R.drawable.emoji_20,
								R.drawable.emoji_21,
								R.drawable.emoji_22, 
								R.drawable.emoji_23,
								R.drawable.emoji_24
								};
	
	/**
	 * Binds the messenger widgets in the activity's own layout and attaches the shared listeners.
	 * The text button is skipped because isForCub is false.
	 */
	private void setupMessenger() {
		mStatusEditTextRelativeLayout = (RelativeLayout ) findViewById(R.id.statusEditTextRelativeLayout);

		boolean isForCub = false;
		if (isForCub) {
			mTextButton = (Button) findViewById(R.id.textButton);
			mTextButton.setVisibility(View.VISIBLE);
			mTextButton.setOnClickListener(textButtonOnClickListener);
		}

		deleteButton = (Button) findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(deleteButtonOnClickListener);
		thumbImageView = (ImageView) findViewById(R.id.thumbImageView);

		mEmojiButton = (Button) findViewById(R.id.emojiButton);
		mEmojiButton.setOnClickListener(emojiButtonOnClickListener);

		mPhotoButton = (Button) findViewById(R.id.photoButton);
		mPhotoButton.setOnClickListener(photoButtonOnClickListener);

		mStatusEditText = (EditText) findViewById(R.id.statusEditText);
		mStatusEditText.setOnTouchListener(statusEditTextOnTouchListener);

		mStatusEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			   if( hasFocus)
				   Logger.d("Focus changed, messenger has focus");
			   else
				   Logger.d("Focus changed, messenger does NOT have focus");
			 }
			});
	}
	
	/**
	 * Inflates a standalone messenger row once and rebinds the same fields to its widgets. After
	 * it runs, the shared listeners and helpers such as makeDefaultButtonState act on this row
	 * instead of the activity's own messenger.
	 */
	private void createMessengerAlertRow() {
		if (mMessengerAlertRow == null)
		{
			final LayoutInflater aLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMessengerAlertRow =  aLayoutInflater.inflate(R.layout.news_feed_create_message, null);

			mStatusEditTextRelativeLayout = (RelativeLayout ) mMessengerAlertRow.findViewById(R.id.statusEditTextRelativeLayout);

			boolean isForCub = false;
			if (isForCub) {
				mTextButton = (Button) mMessengerAlertRow.findViewById(R.id.textButton);
				mTextButton.setVisibility(View.VISIBLE);
				mTextButton.setOnClickListener(textButtonOnClickListener);
			}

			deleteButton = (Button) mMessengerAlertRow.findViewById(R.id.deleteButton);
			deleteButton.setOnClickListener(deleteButtonOnClickListener);
			thumbImageView = (ImageView) mMessengerAlertRow.findViewById(R.id.thumbImageView);

			mEmojiButton = (Button) mMessengerAlertRow.findViewById(R.id.emojiButton);
			mEmojiButton.setOnClickListener(emojiButtonOnClickListener);

			mPhotoButton = (Button) mMessengerAlertRow.findViewById(R.id.photoButton);
			mPhotoButton.setOnClickListener(photoButtonOnClickListener);

			mStatusEditText = (EditText) mMessengerAlertRow.findViewById(R.id.statusEditText);
			mStatusEditText.setOnTouchListener(statusEditTextOnTouchListener);

			mStatusEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
				   if( hasFocus)
					   Logger.d("Focus changed, messenger has focus");
				   else
					   Logger.d("Focus changed, messenger does NOT have focus");
				 }
				});
		}
	}
}
