/*
 * Shows a child's social-network friends or followers, passed in by the launching intent, under a
 * header chosen from the alert type, and meanwhile checks on a background thread whether the user
 * is subscribed. onCreate reads the extras, fills the list, shows a spinner and starts the check.
 * The worker thread posts SUBSCRIBER or NON_SUBSCRIBER to the handler, which dismisses the spinner
 * and, for a non-subscriber, sets mIsAccessDenied and opens the subscription dialog. When the
 * activity resumes after that dialog, the flag makes it finish.
 */
package com.mimevo.mamabear.view.mama.social.friendsAndFollowers;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.Networking.Types.SocialFriend;
import com.mimevo.mamabear.Networking.Types.SocialFriends;
import com.mimevo.mamabear.Networking.Types.SubscriptionStatus;
import com.mimevo.mamabear.Networking.Types.UserAlert;
import com.mimevo.mamabear.Networking.Types.UserAlert.AlertType;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.view.mama.settings.NotSubscribedDialog;

import java.util.ArrayList;

public class FriendsAndFollowers extends BaseActivity
{
	/**
	 * Message codes sent from the checking thread to the handler; any other value reaching the
	 * handler is only logged as an error.
	 */
	private static final int SUBSCRIBER = 1;
	private static final int NON_SUBSCRIBER = 2;
	private ProgressDialog mProgressDialog;
	private MamaBearUtil mMamaBearUtil;
	/**
	 * Set only by the handler on the main thread and read in onResume, so it needs no
	 * synchronization.
	 */
	private boolean mIsAccessDenied = false;
	private int mUserId;
	private UserAlert.AlertType mAlertType;
	
	/**
	 * Created with the activity and started once, at the end of onCreate; calling start a second
	 * time on the same Thread would throw IllegalThreadStateException.
	 */
	Thread getSubscriptionStatus = new Thread(new Runnable()
	{
		@Override
		public void run()
		{
			// The result goes back as a bare message code because views and dialogs may only be
			// touched from the main thread.
			SubscriptionStatus subscription = mMamaBearUtil.isSubscribed();
			
			if (subscription.isSubscribed)
			{
				mMessageHandler.sendEmptyMessage(SUBSCRIBER);
			}
			else
			{
				mMessageHandler.sendEmptyMessage(NON_SUBSCRIBER);
			}
		}
	});
	
	/**
	 * The no-argument Handler binds to the looper of the creating thread; field initializers run
	 * there during construction, so handleMessage runs on the main thread.
	 */
	private Handler mMessageHandler = new Handler()
	{
		public void handleMessage(Message message)
		{
			// The spinner is created in onCreate before the thread starts, so it is already set
			// when any message arrives.
			if (mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
			
			if (message.what == SUBSCRIBER)
			{
				Logger.d("User is a subscriber, allow access to the page");
			}
			else if (message.what == NON_SUBSCRIBER)
			{
				Logger.d("User is NOT a subscriber, display subscription dialog");

				mIsAccessDenied = true;
				
				displaySubscriptionDialog();
			}
			else
			{
				Logger.e("Invalid message type = " + message.what);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friends_and_followers);
		mMamaBearUtil = new MamaBearUtil(this);

		Intent intent = getIntent();
		mUserId = intent.getIntExtra("UserId", 0);
		// A missing AlertType falls back to ERROR, which matches none of the header branches below
		// and leaves the header empty.
		int type = intent.getIntExtra("AlertType", UserAlert.AlertType.ERROR.getValue());
		mAlertType = UserAlert.AlertType.fromValue(type);
		String alertMessage = intent.getStringExtra("AlertMessage");
		
		String headerText = "";
		if (mAlertType == AlertType.FACEBOOK_FRIENDS)
		{
			headerText = getString(R.string.social_friends_facebook);
		}
		else if (mAlertType == AlertType.INSTAGRAM_FOLLOWED_BY)
		{
			headerText = getString(R.string.social_friends_instagram_followers);
		}
		else if (mAlertType == AlertType.INSTAGRAM_FOLLOWS)
		{
			headerText = getString(R.string.social_friends_instagram_following);
		}
		else if (mAlertType == AlertType.TUMBLR_FOLLOWING)
		{
			headerText = getString(R.string.social_friends_tumblr_following);
		}
		else if (mAlertType == AlertType.TUMBLR_LIKED_POSTS)
		{
			headerText = getString(R.string.social_friends_tumblr_likes);
		}
		else if (mAlertType == AlertType.TWITTER && alertMessage.equals("Followed By"))
		{
			headerText = getString(R.string.social_friends_twitter_followers);
		}
		else if (mAlertType == AlertType.TWITTER && alertMessage.equals("Follows"))
		{
			headerText = getString(R.string.social_friends_twitter_following);
		}
		
		TextView headerTextView = (TextView) findViewById(R.id.header);
		headerTextView.setText(headerText);

		SocialFriends socialFriendsWrapper = (SocialFriends) intent.getSerializableExtra("SocialFriendsWrapper");
        ArrayList<SocialFriend> socialFriendsList = socialFriendsWrapper.getSocialFriends();

        // Facebook lists are shown without their first entry.
        if (mAlertType == AlertType.FACEBOOK_FRIENDS)
        {
        	socialFriendsList.remove(0);
        }
        
		// Create the adapter from the social friends list and attach it to the listview.
        ListView listView = (ListView) findViewById(R.id.friendsFollowersList);
        FriendsAndFollowersAdapter mSocialFriendAdapter = new FriendsAndFollowersAdapter(this, socialFriendsList, mAlertType);
        listView.setAdapter(mSocialFriendAdapter);
        
		// Indeterminate spinner, closed by the handler when the check answers or by onDestroy.
		mProgressDialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
		getSubscriptionStatus.start();
	}
	
	private void displaySubscriptionDialog()
	{
		String dialogMessage = "";
		String userName = mMamaBearUtil.getUserName(mUserId);
		
		// Types without a branch, such as TUMBLR_LIKED_POSTS, keep an empty message.
		if (mAlertType == AlertType.FACEBOOK_FRIENDS)
		{
			dialogMessage = getString(R.string.social_friends_subscribe_facebook);	
		}
		else if (mAlertType == AlertType.INSTAGRAM_FOLLOWED_BY || mAlertType == AlertType.INSTAGRAM_FOLLOWS)
		{
			dialogMessage = getString(R.string.social_friends_subscribe_instagram);
		}
		else if (mAlertType == AlertType.TUMBLR_FOLLOWING)
		{
			dialogMessage = getString(R.string.social_friends_subscribe_tumblr);
		}
		else if (mAlertType == AlertType.TWITTER)
		{
			dialogMessage = getString(R.string.social_friends_subscribe_twitter);
		}		
		
		// Every "CHILD" placeholder in the template is replaced with the name looked up for
		// mUserId.
		dialogMessage = dialogMessage.replace("CHILD", userName);
		
		Intent intent = new Intent(this, NotSubscribedDialog.class);
		intent.putExtra(NotSubscribedDialog.INTENT_EXTRA_MESSAGE, dialogMessage);
		intent.putExtra(NotSubscribedDialog.INTENT_EXTRA_SUBSCRIBE_LABEL, getString(R.string.subscription_dialog_upgrade));
		intent.putExtra(NotSubscribedDialog.INTENT_EXTRA_NOT_NOW_LABEL, getString(R.string.subscription_dialog_not_now));
		startActivity(intent);		
	}
	
	/**
	 * The spinner goes with the window, so a check that answers later has nothing to dismiss.
	 */
	@Override
	protected void onDestroy()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Launching the subscription dialog pauses this activity, so returning from it lands here
		// with the flag set and closes the page.
		if (mIsAccessDenied)
		{
			finish();
		}
	}
}
