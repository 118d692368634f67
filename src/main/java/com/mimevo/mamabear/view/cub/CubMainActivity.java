/*
 * Hosts the cub's navigation drawer and swaps a CubMainFragment into the container for the drawer
 * position chosen: 0 messages, 1 map, while 2 opens a feedback email chooser instead of a screen.
 * The current position and fragment decide the options menu, which shows send or refresh only on
 * the messages screen and switches between them when the fragment calls onDisplaySendButton. Menu
 * actions, activity results and back presses are forwarded to the fragment last shown, which stays
 * null until the first drawer selection. fragmentPosition is static, so it keeps its value across
 * instances of this activity.
 */
package com.mimevo.mamabear.view.cub;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.mimevo.mamabear.BaseFragmentActivity;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.Util;
import com.mimevo.mamabear.view.cub.fragment.BaseFragment;
import com.mimevo.mamabear.view.cub.fragment.CubMainFragment;
import com.mimevo.mamabear.view.cub.fragment.CubNavigationDrawerFragment;
import com.google.analytics.tracking.android.EasyTracker;

public class CubMainActivity extends BaseFragmentActivity implements CubNavigationDrawerFragment.NavigationDrawerCallbacks, BaseFragment.MenuChangeCallback, BaseFragment.BackButtonCallback
{
	private CubNavigationDrawerFragment mNavigationDrawerFragment;
	private MamaBearUtil mMamaBearUtil;

	/**
	 * Used to store the screen title.
	 */
	private CharSequence mTitle;

	public static FragmentManager fragmentManager;
	
	private ActionBar actionBar;
	private CubMainFragment fragment;
	/**
	 * -1 means no screen has been chosen yet; only selectFragment changes it, and never to 2.
	 */
	private static int fragmentPosition = -1;
	/**
	 * Set by the fragment through onDisplaySendButton and read when the menu is rebuilt.
	 */
	private boolean isDisplay = false;
	private boolean isPressed = false;
	
	static SharedPreferences aSharedSettings;
	static Util aUtil;
	
	IntentFilter gcmFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// Enable the action bar
		requestWindowFeature(Window.FEATURE_ACTION_BAR);

		gcmFilter = new IntentFilter();
		gcmFilter.addAction("GCM_RECEIVED_ACTION");

		mMamaBearUtil = new MamaBearUtil(CubMainActivity.this);

		fragmentManager =   getSupportFragmentManager();

		setContentView(R.layout.activity_cub_main);
		// initialize shared setting obj

		aSharedSettings = getSharedPreferences("MamaBearPreferences", 0);

		aUtil = new Util(CubMainActivity.this);

		// The drawer is looked up through the platform fragment manager, while the static
		// fragmentManager field holds the support one.
		mNavigationDrawerFragment = (CubNavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.cup_navigation_drawer);
		
		mTitle = getTitle();
		
		// Set up the drawer.
		mNavigationDrawerFragment.setUp(R.id.cup_navigation_drawer,
				(DrawerLayout) findViewById(R.id.cub_drawer_layout));
		
	}


	public void restoreActionBar()
	{
		// Called from onCreateOptionsMenu, so the action bar style is applied again each time the
		// menu is rebuilt.
		actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			actionBar.setIcon(R.drawable.small_logo);
		}

		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.mamabear_orange)));

		getResources();
		// style the system action bar title view
		int action_bar_title = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");

		if (action_bar_title > 0) 
		{

			TextView title = (TextView)findViewById(action_bar_title);
			if (title != null) 
			{
				title.setTextColor(Color.WHITE);
				title.setTextSize(22);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		
		// Only the messages screen gets a menu: the send menu while the fragment shows its send
		// button, the refresh menu otherwise; any other position leaves the menu empty.
		if(fragmentPosition == 0)
			{
				if(isDisplay)
				{
					getMenuInflater().inflate(R.menu.cub, menu);
				}
				else
				{
					getMenuInflater().inflate(R.menu.cub_refresh, menu);
				}
		}
		restoreActionBar();
		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean isSelected = true;
		
	    int id = item.getItemId();
	    // fragment is the screen selectFragment last showed, and stays null until an item is
	    // chosen.
	    if (id == R.id.action_send)
		{
			fragment.sendMessage();
	    } 
		else if (id == R.id.action_refresh)
		{
			fragment.refreshNewsFeed();
		} 
		else 
		{
			isSelected = super.onOptionsItemSelected(item);
		}

		return isSelected;
	}
	

	private void selectFragment(int position)
	{
		// Reselecting the map (1) while on the map is ignored so the map is not rebuilt. Any other
		// screen creates a new fragment; feedback only opens the mail apps and keeps the screen.
		if(!(fragmentPosition == position && position == 1) )
		{
			CubMainFragment newFragment = new CubMainFragment();
			Bundle data = new Bundle();
			
			data.putInt("position", position);
			newFragment.setArguments(data);
			
			// 0 = messages, 1 = map, 2 = feedback
			if (position == 2)
			{
				sendFeedbackEmail();
				
			}
			else
			{
				fragmentPosition = position;
				fragment = newFragment;
				ActionBar actionBar = getActionBar();
				// Without an action bar neither the title nor the fragment is replaced, even
				// though fragmentPosition and fragment have already been updated.
				if (actionBar != null)
				{
					if (position == 0)
					{
						actionBar.setTitle(getString (R.string.child_nav_drawer_messages));
					}
					else if (position == 1)
					{
						actionBar.setTitle (getString (R.string.child_nav_drawer_map));
					}
					else
					{
						actionBar.setTitle(R.string.app_name);
					}
					android.app.FragmentManager fragmentManager = getFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.container, newFragment).commit();
				}
			}
		}
	}

	/**
	 * Sends feedback email.
	 */
	private void sendFeedbackEmail()
	{
		EasyTracker.getTracker().trackEvent ("UI Action", "Button Press", " Share In Email (Home View - Share Button)",1L);
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email; when none is
		// installed the ActivityNotFoundException is turned into a toast.
		emailIntent.setType ("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.child_feedback_email_subject));

		try
		{
		    startActivity(Intent.createChooser(emailIntent, getString(R.string.child_feedback_email_chooser_title)));
		}
		catch (ActivityNotFoundException theException)
		{
			ToastMsgUtil.showMessage(getString(R.string.child_feedback_email_no_email_clients), this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Every result is handed to the current fragment and super is not called.
		fragment.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	

	@Override
	public void onNavigationDrawerItemSelected(int position) 
	{
		selectFragment (position);
	}

	@Override
	public void onLogout()
	{
	}
	
	@Override
	public void onDrawerOpen()
	{
		if (null != fragment)
		{
			fragment.closeKeyBoard ( );
		}
	}
	
	private void displayErrorMessage(String theTextMessage)
	{
		LayoutInflater aInflater =  getLayoutInflater();
		View aLayout = aInflater.inflate(R.layout.toast_error, (ViewGroup)findViewById(R.id.toast_error_messages));
		
		TextView aToastTextview = (TextView)aLayout.findViewById(R.id.toastTextview_top);
		aToastTextview.setText(theTextMessage);
		
		 Toast aToast = new Toast(getApplicationContext());
		 aToast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
		 aToast.setDuration(Toast.LENGTH_SHORT);
		 aToast.setView(aLayout);
		 aToast.show();
	}
	
	@Override
	public void onDisplaySendButton(boolean isDisplayed)
	{
		isDisplay = isDisplayed;
		// Makes the system call onCreateOptionsMenu again, which picks the send or refresh menu
		// from the new flag.
		invalidateOptionsMenu();
	}
	
	@Override
	public void onBackButtonAction ( )
	{
		moveTaskToBack(true);
	}
	
	
	/**
	 * Any message clears isPressed; the message content is not read.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			isPressed = false;
		}
	};

	 @Override
	 public void onBackPressed()
	 {
		 // Back is handed to the current fragment, which may call onBackButtonAction to send the
		 // task to the background; before any screen is chosen the press does nothing.
		 if (fragment != null)
		 {
			 fragment.backButtonPressed();
		 }
	 }
}
