/*
 * Hosts the parent screens: an action bar with a navigation drawer whose list is rebuilt each time
 * it opens, using locally stored child and guardian data plus a location fetch from the server.
 * Drawer clicks either open other activities or call the updateUserId and populateNewsFeed hooks,
 * which subclasses override. The selected user id and the current tab state live in one shared
 * preferences file: onCreate reads it to restore the title, updateActionBar and setCurrentTabState
 * write it, and logout clears it. The single action bar item moves between the map and news
 * screens by comparing its title, which subclasses set through setActionBarMenuTitle. Sharing goes
 * through email, a Facebook feed dialog or an installed Twitter client, and logout runs on a
 * worker thread that reports failures to the main thread through a Handler.
 */
package com.mimevo.mamabear.view.mama;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.LocationService;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.Networking.Types.LocationDetails;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.ImageUtil;
import com.mimevo.mamabear.util.LocationUtil;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.StringUtil;
import com.mimevo.mamabear.util.UserUtil;
import com.mimevo.mamabear.util.Util;
import com.mimevo.mamabear.util.key.MamaBearKey;
import com.mimevo.mamabear.view.mama.NavDrawerItem.MenuItemType;
import com.mimevo.mamabear.view.mama.settings.AboutMamabear;
import com.mimevo.mamabear.view.mama.settings.SettingsEditMamaProfile;
import com.mimevo.mamabear.view.mama.settings.SettingsPageView;
import com.mimevo.mamabear.view.mama.settings.TeamsnapView;
import com.mimevo.mamabear.view.purchase.SubscriptionView;
import com.mimevo.mamabear.view.welcome.WelcomeView;
import com.google.analytics.tracking.android.EasyTracker;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Base activity for the parent screens, hosting the navigation drawer and the share features
 *
 */
public class ParentHomeView extends BaseActivity 
{
	/**
	 * The drawer layout, its list and the toggle are created in onCreate and used by every drawer
	 * open, close and click path below.
	 */
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Both titles are set once from the activity title in onCreate; the visible title is set later
	 * through updateActionBar.
	 */
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	/**
	 * Title of the first action bar menu item. It is applied in onCreateOptionsMenu and
	 * onPrepareOptionsMenu, and onOptionsItemSelected compares it with string resources to choose
	 * the action. It stays null until a subclass calls setActionBarMenuTitle.
	 */
	private String mActionBarMenuTitle;

    // Navigation drawer menu items.
	private ArrayList<NavDrawerItem> mNavDrawerMenuItems;
	/**
	 * Replaced with a new adapter on every successful rebuild of the drawer list.
	 */
	private NavDrawerListAdapter mAdapter;
	/**
	 * True while the drawer is open, so that onCreateOptionsMenu hides every action bar item; the
	 * drawer callbacks flip it.
	 */
	private boolean mIsMenuHidden = false;

	/**
	 * Written by the GetLocations worker thread and read by buildNavDrawerMenu only after join
	 * returns. The thread's finally block leaves it as a list rather than null, so the lookup
	 * loops can run over it.
	 */
	private ArrayList<LocationDetails> mLocations;
	
	/**
	 * Root of the decor view, captured after setContentView and exposed to subclasses.
	 */
	protected View mRootView;
	
	private MamaBearUtil mMamaBearUtil;
	
	// Facebook API
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Facebook client built from APP_ID; postOnFacebook uses it both to authorize and to open the
	 * feed dialog.
	 */
	private Facebook facebook = new Facebook(APP_ID);

	/**
	 * Sets up the window, action bar and drawer, restores the selected user's title from
	 * preferences, and starts the location check when tracking is on.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Gives the analytics tracker a context before any trackEvent call in this class runs.
		EasyTracker.getInstance().setContext(this);

		// Window features must be requested before setContentView; requesting them afterwards
		// makes Android throw.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		
		setContentView(R.layout.parent_home_view);

		// Taken after setContentView so that the decor view already holds the inflated layout.
		mRootView = getWindow().getDecorView().getRootView();
		mMamaBearUtil = new MamaBearUtil(this);

		mTitle = mDrawerTitle = getTitle();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);		
		mDrawerList   = (ListView)     findViewById(R.id.list_slidermenu);
		
		// Setting the Navigation Item onclick listeners.
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
		
		// Setting up the Action Bar
		ActionBar actionBar = getActionBar();
		// getActionBar returns null when the theme has no action bar, so all styling below is
		// skipped in that case.
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			
			// ActionBar background colour and icon
			{
				actionBar.setBackgroundDrawable(
						new ColorDrawable(getResources().getColor(R.color.mamabear_orange))
						);
				// ActionBar.setIcon is only available from API 14, so older devices keep the
				// default icon.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				{
					actionBar.setIcon(R.drawable.small_logo);
				}
			}

			// Styling the ActionBar title text

			int resourceId = Resources.getSystem()
					.getIdentifier("action_bar_title", "id", "android");

			// getIdentifier returns 0 when the platform has no internal "action_bar_title" id. A
			// non-zero id can still fail to match a view, hence the second null check.
			if (resourceId > 0)
			{
				TextView titleTextView = (TextView) findViewById(resourceId);

				if (titleTextView != null)
				{
					titleTextView.setTextColor(Color.WHITE);
					titleTextView.setTextSize(22);
				}

			}
		}

		// The toggle ties the home button to the drawer; both accessibility strings are app_name.
		mDrawerToggle = new ActionBarDrawerToggle(
				this,
				mDrawerLayout,
				R.drawable.ic_drawer,
				R.string.app_name,
				R.string.app_name
				){

			public void onDrawerClosed(View view)
			{
				// Clearing the flag and invalidating the menu makes the action bar items visible
				// again once the drawer is shut.
				mIsMenuHidden = false;
				invalidateOptionsMenu();
			}
			
			public void onDrawerOpened(View drawerView)
			{
				// Setting MenuHidden open to true, and building the NavDrawer menu.
				mIsMenuHidden = true;
				// invalidateOptionsMenu makes the menu be recreated, and onCreateOptionsMenu then
				// hides every item because the flag is now true.
				invalidateOptionsMenu();
				// The list is rebuilt on every open, so newly added children or guardians and
				// fresh tracking flags show up without restarting the activity.
				buildNavDrawerMenu();
			}
		};

		// Registering the toggle as the listener is what delivers the open and close callbacks
		// above.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Retrieving the currentUserId from the SharedPreferences, and if
		// unable to be found we will use the familyButton instead
		SharedPreferences sharedSettings = getSharedPreferences("MamaBearPreferences", 0);
		// -1 means no selection has been stored yet, or the preferences were cleared by logout.
		int currentUserId = sharedSettings.getInt("currentUserId", -1);
		
		// Example: a stored id of 42 that is not the family id titles the bar with child 42's
		// name; -1 or the family id falls back to the Family title. Either way updateActionBar
		// writes the id back.
		if(currentUserId != -1 && currentUserId != NavDrawerItem.FAMILY_USER_ID)
		{
			String titleOfActionBar = mMamaBearUtil.getCubName(currentUserId);
			updateActionBar(currentUserId, titleOfActionBar);
		}
		else
		{
			updateActionBar(NavDrawerItem.FAMILY_USER_ID, getString(R.string.family));
		}

		// Only on a fresh start: after a configuration recreate, the saved instance state keeps
		// the list selection.
		if (savedInstanceState == null) 
		{
			// 0 is the default 0th position (Family view) 
			displayView(0);
		}
		
		// The location provider check runs only when the stored mama tracking status is on.
		boolean isLocationTrackingTurnedOn = mMamaBearUtil.getMamaTrackingStatus();

		if(isLocationTrackingTurnedOn)
		{
			checkAndEnableProviders();
		}
	}
	
	/**
	 * Inflates a subclass layout and appends it to frame_container. Each call adds another child,
	 * and because the parent passed to inflate is null, the layout_ attributes on the inflated
	 * root are not applied.
	 */
	protected void setChildLayout( int theResId )
	{
		View aChild = getLayoutInflater().inflate( theResId, null );
		
		FrameLayout aFrameLayout = (FrameLayout) findViewById( R.id.frame_container );
		aFrameLayout.addView(aChild);
	}
	
	/**
	 * The slide menu items are built inside this method
	 */
	private void buildNavDrawerMenu()
	{
        // Builds the drawer in a fixed order: Family, a children header and the children, a
        // guardians header with mama and then the guardians, a settings section with its items,
        // then an other-options section. The click listener indexes this list by position, so the
        // order here decides what each row does.
        try
        {
        	// Starting the fetch and then joining it means the tracking flags below always see the
        	// completed result. The calling thread waits until the fetch finishes or its timeout
        	// ends.
        	GetLocations getLocationsThread = new GetLocations();
        	getLocationsThread.start();
        	getLocationsThread.join();
        	

        	// The list object is reused across rebuilds and cleared before it is refilled.
        	if (mNavDrawerMenuItems == null)
            {
            	mNavDrawerMenuItems = new ArrayList<NavDrawerItem>();
            }
            else
            {
            	mNavDrawerMenuItems.clear();
            }

            // The Family row carries FAMILY_USER_ID and no phone number; the two false flags mark
            // it as not a tracked person.
            mNavDrawerMenuItems.add(new NavDrawerItem(getString(R.string.family),
            		ImageUtil.getImageBitmap(this, R.drawable.family_menu_icon),
            		NavDrawerItem.FAMILY_USER_ID,
            		"",
            		MenuItemType.FAMILY,
            		false, false)
            	);

            // Section headers carry user id 0 and no phone number. They have no case in the click
            // switch, so tapping one only logs an error and closes the drawer.
            mNavDrawerMenuItems.add(new NavDrawerItem(
            		getString(R.string.nav_drawer_header_children),
            		null,
            		0,
            		"",
            		MenuItemType.SECTION_HEADER)
            	);

            // Each cub object needs the keys cubName, cubUserId and cubPhoneNumber. A missing key
            // throws JSONException, which skips the rest of the rebuild and keeps the previous
            // adapter.
            JSONArray cubArray = mMamaBearUtil.getCubArray();

            for(int counter = 0; counter < cubArray.length(); counter++)
            {
                String cubName = cubArray.getJSONObject(counter).getString("cubName");
                int cubUserId = cubArray.getJSONObject(counter).getInt("cubUserId");
                String cubPhoneNumber = cubArray.getJSONObject(counter).getString("cubPhoneNumber");
                // The photo is looked up by phone number, not by user id.
                Bitmap cubPhoto = mMamaBearUtil.getImage(cubPhoneNumber);

                mNavDrawerMenuItems.add(new NavDrawerItem(
                		cubName,
                		cubPhoto,
                		cubUserId,
                		cubPhoneNumber,
                		MenuItemType.CHILD
                		));
            }
            
            mNavDrawerMenuItems.add(new NavDrawerItem(
            		getString(R.string.nav_drawer_header_guardians),
            		null,
            		0,
            		"",
            		MenuItemType.SECTION_HEADER)
            	);

            // Mama is marked as tracked when any fetched location has exactly her phone number.
            // Example: a location with the same phone string sets the flag, while a differently
            // formatted number does not.
            boolean locationTracking = false;

            String mamaPhoneNumber = mMamaBearUtil.getMamaPhone();

            for (LocationDetails ld : mLocations)
            {
            	if (ld.phoneNumber.equals(mamaPhoneNumber))
            	{
            		locationTracking = true;
            	}
            }

            mNavDrawerMenuItems.add(
            		new NavDrawerItem(
            				mMamaBearUtil.getMamaName(),
            				mMamaBearUtil.getMamaPhoto(),
                    		Integer.parseInt(mMamaBearUtil.getMamaUserId()),	// mama UserId
                    		mMamaBearUtil.getMamaPhone(), 	// mama PhoneNumber
                    		MenuItemType.MAMA, 		// MenuItemType
                    		true, locationTracking
                    		)
                	);

            // Each guardian object needs the keys guardianName, guardianUserId and
            // guardianPhoneNumber.
            JSONArray guardianArray = mMamaBearUtil.getGuardianArray();

            for (int i = 0; i < guardianArray.length(); i++)
            {
            	// The flag is reset for each guardian so one tracked guardian does not mark the
            	// ones after it.
            	locationTracking = false;
            	String guardianName = guardianArray.getJSONObject(i).getString("guardianName");
            	int guardianUserId = guardianArray.getJSONObject(i).getInt("guardianUserId");
            	String guardianPhoneNumber = guardianArray.getJSONObject(i).getString("guardianPhoneNumber");
            	Bitmap guardianPhoto = mMamaBearUtil.getImage(guardianPhoneNumber);

            	for (LocationDetails ld : mLocations)
            	{
            		if (ld.phoneNumber.equals(guardianPhoneNumber))
            		{
            			locationTracking = true;
            		}
            	}
            	
            	mNavDrawerMenuItems.add(
            			new NavDrawerItem(
            					guardianName,
            					guardianPhoto,
            					guardianUserId,	// guardian UserId
            					guardianPhoneNumber, // guardian Phone Number
            					MenuItemType.GUARDIAN,
            					true,
            					locationTracking
            			)
            	);
            }

            // The settings and other-options rows are fixed entries whose only meaning is their
            // MenuItemType.
            mNavDrawerMenuItems.add(new NavDrawerItem(
            		getString(R.string.nav_drawer_header_settings),
            		null,
            		0,
            		"",
            		MenuItemType.SECTION_HEADER
                    ));
            mNavDrawerMenuItems.add(new NavDrawerItem(
            		getString(R.string.add_child),
            		null,
            		0,
            		"",
            		MenuItemType.ADD_CHILD)
                );

            mNavDrawerMenuItems.add(new NavDrawerItem(
            		getString(R.string.add_guardian),
            		null,
            		0,
            		"",
            		MenuItemType.ADD_GUARDIAN
            	));
            
            mNavDrawerMenuItems.add(new NavDrawerItem(
            		getString(R.string.nav_drawer_header_edit_settings),
            		null,
            		0,
            		"",
            		MenuItemType.SETTINGS)
            	);

            mNavDrawerMenuItems.add(new NavDrawerItem(
            		getString(R.string.purchase_mamabear),
            		null,
            		0,
            		"",
            		MenuItemType.SUBSCRIPTION)
            	);
            
            mNavDrawerMenuItems.add(new NavDrawerItem(
            		getString(R.string.teamsnap_settings),
            		null,
            		0,
            		"",
            		MenuItemType.TEAMSNAP_SETTINGS));
            
            mNavDrawerMenuItems.add(new NavDrawerItem(
            		getString(R.string.logout),
            		null,
            		0,
            		"",
            		MenuItemType.LOGOUT));

            mNavDrawerMenuItems.add(new NavDrawerItem(
            		getString(R.string.nav_drawer_header_other_options),
            		null,
            		0,
            		"",
            		MenuItemType.SECTION_HEADER)
            	);
            
            mNavDrawerMenuItems.add(new NavDrawerItem(
            		getString(R.string.nav_drawer_header_about),
            		null,
            		0,
            		"",
            		MenuItemType.ABOUT));
            
            mNavDrawerMenuItems.add(new NavDrawerItem(
            		getString(R.string.nav_drawer_header_share),
            		null,
            		0,
            		"",
            		MenuItemType.SHARE_MAMABEAR));
            
            // Setting the adapter for the Navigation Drawer menu.
            mAdapter = new NavDrawerListAdapter(getApplicationContext(), mNavDrawerMenuItems);
			// The adapter is swapped only after the whole list is built, so a failure above leaves
			// the drawer showing the previous list.
			mDrawerList.setAdapter(mAdapter);
        }
        catch (InterruptedException ie)
        {
        	// If the wait is interrupted, the list is not rebuilt and the old adapter stays in
        	// place.
        	Logger.e(ie.getMessage(), ie);
        }
        catch (JSONException e)
        {
            Logger.e("Received exception attempt to read the cub array to populate the Navigation Drawer", e);
        }
	}

	/**
	 * Hook for a subclass, called when a drawer selection changes while the stored tab is MAP_TAB;
	 * this version only logs.
	 */
	protected void updateUserId()
	{
		Logger.d("Entered the parent version of updateUserId");
	}

	/**
	 * Hook for a subclass, called when a drawer selection changes while the stored tab is
	 * NEWS_TAB; this version only logs.
	 */
	public void populateNewsFeed()
	{
		Logger.d("Entered the parent version of populateNewsFeed");
	}

	/** Handles switching between Family View and Child View **/
	private void updateFragments(int userId, String titleOfActionBar)
	{
		// The two parameters are not read here. Callers run updateActionBar first, so the
		// currentUserId preference already holds the new selection when a hook runs.
		SharedPreferences sharedSettings = getSharedPreferences("MamaBearPreferences", 0);
		int currentTabState = sharedSettings.getInt("currentTabState", -1);

		// The stored MAP_TAB refreshes the user view through updateUserId and NEWS_TAB refreshes the
		// news feed. Both are hooks that subclasses override. -1, meaning never stored, is only
		// logged.
		if (currentTabState == MamaBearKey.MAP_TAB)
		{
			updateUserId();
		}
		else if (currentTabState == MamaBearKey.NEWS_TAB)
		{
			populateNewsFeed();
		}
		else
		{
			Logger.e("Unable to determine what state the Tabs are in");
		}
	}

	/**
	 * Update the Action Bar Title with the current userId name
	 *
	 * @param userId
	 * @param titleOfActionBar
	 */
	private void updateActionBar(int userId, String titleOfActionBar)
	{
		// The preference is committed synchronously before the title changes, so anything that
		// reads currentUserId right after this call sees the new id.
		SharedPreferences sharedSettings = getSharedPreferences("MamaBearPreferences", 0);
		SharedPreferences.Editor prefEditor = sharedSettings.edit();
		prefEditor.putInt("currentUserId", userId);
		prefEditor.commit();

		ActionBar actionBar = getActionBar();
		// With no action bar, the id is still stored and only the title update is skipped.
		if (actionBar == null)
		{
			Logger.e("Failed attempting to get the ActionBar");
		}
		else
		{
			actionBar.setTitle(titleOfActionBar);
		}
	}

	/**
	 * Subclasses call this to relabel the single action bar item; invalidating the menu reapplies
	 * the title through onCreateOptionsMenu or onPrepareOptionsMenu.
	 */
	protected void setActionBarMenuTitle(String theNewActionBarMenuTitle)
	{
		mActionBarMenuTitle = theNewActionBarMenuTitle;
		invalidateOptionsMenu(); // Updating the menu options of the ActionBar.
	}

	/**
	 * Setting the currentTabState to a variable in the SharedPreference file
	 *
	 * @param state
	 */
	protected void setCurrentTabState(int state)
	{
		// updateFragments reads this value to decide which subclass hook to call after a drawer
		// selection.
		SharedPreferences sharedSettings = getSharedPreferences("MamaBearPreferences", 0);
		SharedPreferences.Editor prefEditor = sharedSettings.edit();
		prefEditor.putInt("currentTabState", state);
		prefEditor.commit();
	}


	/**
	 * Inflates the main menu and relabels its first item. This needs at least one item in that
	 * menu resource.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		menu.getItem(0).setTitle(mActionBarMenuTitle);

		// While the drawer is open, every action bar item is hidden.
		if(mIsMenuHidden)
		{
			for(int counter = 0; counter < menu.size(); counter++)
			{
				menu.getItem(counter).setVisible(false);
			}
		}

		return true;
	}

	/**
	 * The toggle gets the first chance to handle the home button, which opens or closes the
	 * drawer; other items fall through to the switch.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnValue;

		if(mDrawerToggle.onOptionsItemSelected(item))
		{	
			returnValue = true;
		}
		else
		{
			switch(item.getItemId())
			{
				case R.id.menu_action:
					// The action is chosen by comparing the item's current title with string
					// resources. Example: if a subclass set the title to the action_bar_map
					// string, a tap opens MapView and finishes this activity.
					String menuActionString = item.getTitle().toString();

					if(menuActionString.equals(getString(R.string.action_bar_map)))
					{
						Intent myIntent = new Intent();
						myIntent.setClass(this, MapView.class);
						startActivity(myIntent);
						// Finishing after the switch keeps only one of the map and news screens on
						// the back stack.
						finish();
					}
					else if(menuActionString.equals(getString(R.string.action_bar_news)))
					{
						Intent myIntent = new Intent();
						myIntent.setClass(this, NewsView.class);
						startActivity(myIntent);
						finish();
					}
					else if(menuActionString.equals(getString(R.string.action_bar_post)))
					{
						FlurryAgent.logEvent("Check-In");
						
						// The post action only does something when this activity is a NewsView;
						// elsewhere it only logs the event.
						if(this instanceof NewsView)
						{
							NewsView news = (NewsView) this;
							news.sendMessage();
						}
					}
					else
					{
						Logger.e("Unhandled Action Bar Menu option: " + menuActionString);
					}
					
					// Every title reaching this case counts as handled, including the unrecognised
					// ones that were only logged.
					returnValue = true;

					break;

				default:
					// If we got here, the user's action was not recognized.
					// Invoke the superclass to handle it.
					returnValue = super.onOptionsItemSelected(item);
			}
		}
	
		return returnValue;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		menu.getItem(0).setTitle(mActionBarMenuTitle);

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles clicks on the Navigation drawer items
	 */
	private class SlideMenuClickListener implements
	ListView.OnItemClickListener
	{	
		/**
		 * Maps the tapped position to a row of mNavDrawerMenuItems. This relies on the adapter
		 * having been built from that same list, which buildNavDrawerMenu guarantees.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			NavDrawerItem.MenuItemType navDrawerItemSelected =
					mNavDrawerMenuItems.get(position).getType();

			String navDrawerTitle  = mNavDrawerMenuItems.get(position).getTitle();
			int    navDrawerUserId = mNavDrawerMenuItems.get(position).getUserId();
			String navDrawerPhone  = mNavDrawerMenuItems.get(position).getPhone();

			Intent myIntent = new Intent();

			SharedPreferences sharedSettings = getSharedPreferences("MamaBearPreferences", 0);
			// The stored selection decides whether the tap repeats the current view.
			int currentUserId = sharedSettings.getInt("currentUserId", -1);

			// Tapping the Family row or a child row that is already selected only closes the
			// drawer. Example: if currentUserId is 42 and child 42 is tapped, nothing else runs;
			// guardian and settings rows are never ignored this way.
			if ((navDrawerItemSelected == MenuItemType.CHILD ||
					navDrawerItemSelected == MenuItemType.FAMILY)
					&& navDrawerUserId == currentUserId
					)
			{
				Logger.d("This user is already selected, ignoring");

				mDrawerLayout.closeDrawer(mDrawerList);
			}
			else {
				switch (navDrawerItemSelected)
				{
					case FAMILY:
						//GA
						EasyTracker.getTracker().trackEvent("UI Action", "Button Press", 
								"Family Button (Slider Menu)", 
								1L);
						
						//Flurry
						FlurryAgent.logEvent("Change to Family View");
						
						// updateActionBar stores the new id before updateFragments calls the
						// subclass hook, so the hook can read the new selection from preferences.
						updateActionBar(NavDrawerItem.FAMILY_USER_ID, navDrawerTitle);
						updateFragments(NavDrawerItem.FAMILY_USER_ID, navDrawerTitle);

						break;

					case CHILD:
						//GA
						EasyTracker.getTracker().trackEvent("UI Action", "Button Press", 
								"Edit Cub Profile Button (Slider Menu)", 
								1L);
						
						//Flurry
						FlurryAgent.logEvent("Change to Child View");
						
						updateActionBar(navDrawerUserId, navDrawerTitle );
						updateFragments(navDrawerUserId, navDrawerTitle );
						
						break;

					case ABOUT:
						//GA
						EasyTracker.getTracker().trackEvent("UI Action", "Button Press",
								"About Button (Slider Menu)", 
								1L);
						
						//Flurry
						FlurryAgent.logEvent("About View");
						
						// The About screen is opened on top of this activity, which is not
						// finished.
						myIntent.setClass(ParentHomeView.this, AboutMamabear.class);
						startActivity(myIntent);
						break;
						
					case TEAMSNAP_SETTINGS:
						
						//GA
						EasyTracker.getTracker().trackEvent("UI Action", "Button Press", 
								"TeamSnap Settings (Slider Menu)", 
								1L);
						
						//Flurry
						FlurryAgent.logEvent("TeamSnap Settings");
						
						myIntent.setClass(ParentHomeView.this, TeamsnapView.class);
						startActivity(myIntent);
						break;
						
					case MAMA:
						
						//GA
						EasyTracker.getTracker().trackEvent("UI Action", "Button Press",
								"Edit Mama Button (Slider Menu)", 
								1L);
						
						//Flurry
						FlurryAgent.logEvent("Edit Mama");
						
						// Tapping mama's own row opens the profile editor rather than changing the
						// view.
						myIntent.setClass(ParentHomeView.this, SettingsEditMamaProfile.class);
						startActivity(myIntent);
						break;

					case SHARE_MAMABEAR:
						
						//GA
						EasyTracker.getTracker().trackEvent("UI Action", "Button Press",
								"Share MamaBear Button (Slider Menu)",
								1L);
						
						//Flurry
						FlurryAgent.logEvent("Share MamaBear");
						
						performShareAction();
						break;

					case GUARDIAN:
						//GA
						EasyTracker.getTracker().trackEvent("UI Action", "Button Press",
								"Edit Guardian Profile Button (Slider Menu)", 
								1L);
						
						//Flurry
						FlurryAgent.logEvent("Edit Guardian");
						
						myIntent.setClass(ParentHomeView.this, SettingsAddGuardian.class);
						// The same add-guardian screen serves editing: it gets the guardian's id
						// and isCreateGuardian set to false.
						myIntent.putExtra("selectedGuardianUserId", navDrawerUserId);
						myIntent.putExtra("isCreateGuardian", false);
						startActivity(myIntent);
						break;

					case ADD_GUARDIAN:
						//GA
						EasyTracker.getTracker().trackEvent("UI Action", "Button Press",
								"Add Guardian Button (Slider Menu)", 
								1L);
						
						//Flurry
						FlurryAgent.logEvent("Add Guardian");
						
						myIntent.setClass(ParentHomeView.this, SettingsAddGuardian.class);
						// For creation, the id is 0 and isCreateGuardian is true.
						myIntent.putExtra("selectedGuardianUserId", 0);
						myIntent.putExtra("isCreateGuardian", true);
						startActivity(myIntent);
						break;

					case ADD_CHILD:
						//GA
						EasyTracker.getTracker().trackEvent("UI Action", "Button Press",
								"Add Child Button (Slider Menu)", 
								1L);
						
						//Flurry
						FlurryAgent.logEvent("Add Child");
						
						myIntent.setClass(ParentHomeView.this, SettingsAddChild.class);
						startActivity(myIntent);
						break;

					case SETTINGS:
						//GA
						EasyTracker.getTracker().trackEvent("UI Action", "Button Press",
								"Settings Button (Slider Menu)",
								1L);
						
						//Flurry
						FlurryAgent.logEvent("Settings View");
						
						myIntent.setClass(ParentHomeView.this, SettingsPageView.class);
						startActivity(myIntent);
						break;

					case LOGOUT:
						//GA
						EasyTracker.getTracker().trackEvent("UI Action", "Button Press",
								"Logout Button (Slider Menu)", 
								1L);
						
						//Flurry
						FlurryAgent.logEvent("Logout");
						
						// Logout runs on a worker thread, so the drawer closes at once while the
						// request is still in flight.
						performLogout(); // Perform the logout thread
						break;
					case SUBSCRIPTION:
						//GA
						EasyTracker.getTracker().trackEvent("UI Action", "Button Press", 
								"Subscription (Slider Menu)", 
								1L);
						
						//Flurry
						FlurryAgent.logEvent("Subscription");
						
						myIntent.setClass(ParentHomeView.this, SubscriptionView.class);
						startActivity(myIntent);
						break;

					// Section headers, whose type has no case here, end up in this branch.
					default:
						Logger.e("Unknown Menu Type Item selected " + navDrawerItemSelected.toString());
				}

				// Closes the drawer after every handled or unhandled item.
				mDrawerLayout.closeDrawer(mDrawerList);
			}
		}
	}

	/**
	 * Marks the given row as checked and selected, then closes the drawer; onCreate uses position
	 * 0, the Family row.
	 */
	private void displayView(int position)
	{
		mDrawerList.setItemChecked(position, true);
		mDrawerList.setSelection(position);
		// Closing drawer on item click
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	/**
	 * Syncing after the restore lets the drawer indicator match the drawer's restored open or
	 * closed state.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		mDrawerToggle.syncState();
	}

	/**
	 * Passes the new configuration to the toggle so the drawer indicator is updated for it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * The Actual logout Thread
	 */
	private void performLogout()
	{
		// The logout request runs on a worker thread because it makes a network call. Only an
		// exact "success" reply clears the stored preferences, stops LocationService and opens
		// WelcomeView; no connection or any other reply shows the connection toast.
		Thread logout = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					URL aWebServiceUrl;
					Util util = new Util(ParentHomeView.this);

					// With no internet connection, no request is made and the error toast is
					// shown.
					if (util.isInternetConnected())
					{
						String aMainServerUrl = util.getWebServiceUrl();
						aWebServiceUrl =
								new URL(aMainServerUrl + "/logout");

						if (aWebServiceUrl != null)
						{
							// Every child user id goes into a JSON array and is sent with the
							// logout call along with the mama id and the coordinate server URL.
							JSONArray aCubUserIdJson = new JSONArray();
							long[] aCubUserIdArray = mMamaBearUtil.getCubUserIdArray();

							for (int index = 0; index < aCubUserIdArray.length; index++)
							{
								aCubUserIdJson.put(aCubUserIdArray[index]);
							}

							String aLogOutWS =
									UserUtil.callLogOutWS(aWebServiceUrl,
											mMamaBearUtil.getCoordinateServerUrl(),
											mMamaBearUtil.getMamaUserId(),
											aCubUserIdJson, ParentHomeView.this
											.getApplicationContext());

							if (aLogOutWS.equals("success"))
							{
								SharedPreferences aSharedSettings =
										getSharedPreferences("MamaBearPreferences", 0);

								SharedPreferences.Editor aPrefEditor =
										aSharedSettings.edit();

								// clear removes every key in the file, including currentUserId and
								// currentTabState, so the next parent screen starts with the
								// defaults.
								aPrefEditor.clear();
								aPrefEditor.commit();
								// Stops location reporting, since the stored account data has just
								// been cleared.
								stopService(new Intent(ParentHomeView.this, LocationService.class));

								Intent aIntent =
										new Intent(ParentHomeView.this, WelcomeView.class);

								startActivity(aIntent);
							}
							else
							{
								errorMessage();
							}
						}
						else
						{
							errorMessage();
						}
					}
					else
					{
						errorMessage();
					}
				}
				catch (MalformedURLException theMalformedURLException)
				{
					// A malformed server URL is reported to analytics and printed; the user sees
					// no message in this case.
					EasyTracker.getTracker().trackException(
							theMalformedURLException.getMessage(), false);
					
					theMalformedURLException.printStackTrace();
				}
			}
		});

		logout.start();
	}

	/**
	 * Called from the logout worker thread. The message goes through itsToastHandler so that the
	 * toast view is built on the main thread.
	 */
	private void errorMessage()
	{
		Message aToastMessage = itsToastHandler.obtainMessage();
		aToastMessage.obj = "Please check your internet connection!";
		itsToastHandler.sendMessage(aToastMessage);
	}

	/*******************************************************************************************
	 * Share Feature *
	 ****************************************************************************************/

	private void performShareAction()
	{
		// Offers three choices: the positive button shares by email, the neutral one posts to
		// Facebook and the negative one shares to Twitter.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.share_dialog_title))
			.setCancelable(true)
			.setPositiveButton(getString(R.string.share_dialog_email), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialogInterface, int i) 
				{
					// Send share via Email Event to GA.
					EasyTracker.getTracker().trackEvent("UI Action", "Button Press", 
							"Share via Email", 
							1L);
					
					// Send share via Email Event to Flurry.
					FlurryAgent.logEvent("Share via Email");
					
					shareViaEmail();

				}
			})

			.setNeutralButton(getString(R.string.share_dialog_facebook), new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialogInterface, int i) 
				{
					// Send Post on Facebook wall Event to GA.
					EasyTracker.getTracker().trackEvent("UI Action", "Button Press",
							"Post on Facebook", 
							1L);
					
					// Send Post on Facebook wall Event to Flurry.
					FlurryAgent.logEvent("Post on Facebook");
					
					/* Post on facebook wall.*/
					postOnFacebook();
				}
			})

			.setNegativeButton(getString(R.string.share_dialog_twitter), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Send Post on Twitter wall Event to GA.
					EasyTracker.getTracker().trackEvent("UI Action", "Button Press",
							"Post on Twitter", 
							1L);
					
					// Send Post on Twitter wall Event to Flurry.
					FlurryAgent.logEvent("Post on Twitter");
					
					/* Post on twitter wall.*/
					postOnTwitter();
				}
			});

		Dialog dialog = builder.create();
		dialog.show();
	}

	/** This method is called on clicking the share button and initiates the email option for sharing**/
	private void shareViaEmail()
	{
		// GA Event
		EasyTracker.getTracker().trackEvent("UI Action", "Button Press", 
				" Share In Email (Home View - Share Button)", 
				1L);
		
		// Builds a send intent whose text is HTML converted by Html.fromHtml, then shows a chooser
		// with an empty title so the user can pick a mail or share app.
		new Thread(new Runnable() 
		{
			@Override
			public void run()
			{
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

				// The text/html type narrows the chooser to apps that accept that content type.
				emailIntent.setType("text/html");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Worry-Free Parenting");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,

						Html.fromHtml("<div> <p style=\"font:17px Helvetica,Arial,sans-serif\">"
								+ "My family has been using an app called " + "MamaBear for location, "
								+ "social media and driving alerts. I thought you "
								+ "and your family would find it useful too. Check it out."
								+ "</p><table border=\"0\"> <tbody> <tr> <td style=\"vertical-align:top\"> "
										+ "<a href=\"http://www.family-tracker.example\""

										+ ">"
										+ " Mamabear "
										+ "</a> "
										+ "<a "
										+ "target=\"_blank\" "
										+ "href=\"http://www.family-tracker.example\""
										+ " style=\"color: Black;text-decoration:none\">"
										+ " </a>"
										+ " </td>"
										+ " </tbody> </table>" + " <br> </div>"));

				startActivity(Intent.createChooser(emailIntent, ""));
			}
		}).start();
	}

	// ------------- LINK SHARE ---------------
	private void postOnFacebook()
	{
		// GA Event
		EasyTracker.getTracker().trackEvent("UI Action", "Button Press", 
				" Share In Facebook (Home View - Share Button)", 
				1L);
		
		// These keys are the fields of the Facebook feed dialog: name, caption, description, link
		// and picture.
		Bundle params = new Bundle();
		params.putString("name", "Mamabear Family Tracking");
		params.putString("caption", "Worry-Free Parenting");
		params.putString("description", "My family has been using an app called "
				+ "MamaBear for location, social media "
				+ "and driving alerts. I thought you and "
				+ "your family would find it useful "
				+ "too. Check it out.");

		params.putString("link", "http://bit.ly/example");
		params.putString("picture",
				"http://a5.mzstatic.com/us/r1000/080/Purple/v4/91/db/c4/91dbc4df-9daf-9d77-e864-3d1e3cedd898/mzl.ekizftnj.png");

		// The feed dialog opens only from authorize's onComplete, so the user must authorize
		// before anything can be posted.
		facebook.authorize(this, new Facebook.DialogListener()
		{
			@Override
			public void onFacebookError(FacebookError e)
			{
				Toast.makeText(ParentHomeView.this, "facebook error : " + e, Toast.LENGTH_SHORT)
				.show();
			}

			@Override
			public void onError(DialogError e)
			{
				Toast.makeText(ParentHomeView.this, "dialog error : " + e, Toast.LENGTH_SHORT)
				.show();
			}

			@Override
			public void onComplete(Bundle values)
			{
				// The params bundle is captured by the inner listener and sent unchanged to the
				// "feed" dialog.
				facebook.dialog(ParentHomeView.this, "feed", params, new Facebook.DialogListener()
				{

					@Override
					public void onFacebookError(FacebookError e)
					{
						Toast.makeText(ParentHomeView.this,
								"Sorry, unable to post on facebook wall. Please try again.",
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onError(DialogError e)
					{
						Toast.makeText(ParentHomeView.this,
								"Sorry, unable to post on facebook wall. Please try again.",
								Toast.LENGTH_SHORT).show();
					}

					// A completed post gives no feedback; errors and cancels show the same retry
					// toast.
					@Override
					public void onComplete(Bundle values)
					{

					}

					@Override
					public void onCancel()
					{
						Toast.makeText(ParentHomeView.this,
								"Sorry, unable to post on facebook wall. Please try again.",
								Toast.LENGTH_SHORT).show();
					}
				});
			}

			@Override
			public void onCancel()
			{
				// Cancelling authorization only shows a short toast, and no feed dialog opens.
				Toast.makeText(ParentHomeView.this, "cancel", Toast.LENGTH_SHORT).show();
			}
		});
	}

	// ---------------------------------------------- TWITTER SHARE----------------------------------------------
	public Intent findTwitterClient() 
	{
		// Packages are checked in array order against every activity that resolves for a plain
		// text intent. The first prefix match wins, and the intent comes back pinned to that
		// package; null means nothing matched.
		final String[] twitterApps = 
			{
				// package // name - The twitter app that user may have installed
				"com.twitter.android",
				"com.twidroid",
				"com.handmark.tweetcaster",
				"com.thedeck.android" 
			};
		
		Intent tweetIntent = new Intent();
		tweetIntent.setType("text/plain");
		
		// Only activities that match the default category are returned, because of
		// MATCH_DEFAULT_ONLY.
		final PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent,
				PackageManager.MATCH_DEFAULT_ONLY);

		// Putting the package list in the outer loop makes the array order the preference order,
		// whatever order the resolved activities come in.
		for (int i = 0; i < twitterApps.length; i++) 
		{
			for (ResolveInfo resolveInfo : list) 
			{
				String p = resolveInfo.activityInfo.packageName;
				// startsWith lets variants whose package name extends a listed one also match.
				if (p != null && p.startsWith(twitterApps[i])) 
				{
					tweetIntent.setPackage(p);
					return tweetIntent;
				}
			}
		}
		return null;
	}

	private void postOnTwitter()
	{
		// GA Event
		EasyTracker.getTracker().trackEvent("UI Action", "Button Press", 
				"Share In Twitter (Home View - Share Button)", 
				1L);
		// A null result means none of the listed packages was found, and only a toast is shown.
		Intent tweetIntent = findTwitterClient();
		
		if (tweetIntent == null) 
		{
			Toast.makeText(this, "Sorry, You don't have a twitter app installed",
					Toast.LENGTH_SHORT).show();
		}
		else 
		{
			// The type is set again before the subject and text extras are added to the pinned
			// intent.
			tweetIntent.setType("text/plain");
			tweetIntent.putExtra(Intent.EXTRA_SUBJECT, "I found an awesome app");
			tweetIntent.putExtra(Intent.EXTRA_TEXT, "My family is using the @ExampleFamilyTracker. " +
					"Check it out! http://www.family-tracker.example");

			// The intent is already pinned to one package, so the chooser shows only that
			// package's matching activities.
			Intent openInChooser = Intent.createChooser(tweetIntent, "Which app you want to share with");
			startActivity(openInChooser);
		}
	}

	/**
	 * Created during the activity's construction on the main thread, so its messages are handled
	 * on the main looper. This is what lets worker threads trigger UI toasts through errorMessage.
	 */
	private Handler itsToastHandler = new Handler()
	{
		@Override
		public void handleMessage(Message theMessage)
		{
			// Messages with a null obj are ignored; otherwise obj's text becomes the toast text.
			if (theMessage.obj != null)
			{
				displayErrorMessage(theMessage.obj.toString());
			}
		}
	};

	/**
	 * Shows a short toast with the custom toast_error layout, placed at the top centre of the
	 * screen.
	 */
	private void displayErrorMessage(String theTextMessage)
	{
		LayoutInflater inflater = getLayoutInflater();

		// The layout is inflated with toast_error_messages as its parent if that view exists in
		// the current layout.
		View layout = inflater.inflate(R.layout.toast_error, (ViewGroup)
				findViewById(R.id.toast_error_messages));

		TextView text = (TextView) layout.findViewById(R.id.toastTextview_top);
		text.setText(theTextMessage);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(layout);
		toast.show();
	}

	/**
	 * Shows a progress dialog while it checks the GPS and network providers, then either starts
	 * LocationService or prompts for the missing providers. The finally block dismisses the dialog
	 * even if a check throws.
	 */
	private void checkAndEnableProviders()
	{
		ProgressDialog pd = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
		
		try
		{
			boolean isGpsProviderEnabled =  LocationUtil.isGpsEnabled(this);
			boolean isNetworkProviderEnabled =  LocationUtil.isNetworkEnabled(this);

			// Four cases: both providers on starts the service; both off, GPS off only, and
			// network off only each show a different alert text.
			if(isGpsProviderEnabled && isNetworkProviderEnabled)
			{
				startService(new Intent(this, LocationService.class));
			}
			
			// Building and opening an alert dialog, Alerting the user about opening gps and network provider options in the next window
			else if(!isGpsProviderEnabled && !isNetworkProviderEnabled)
			{
				enableLocationSettings(getString(R.string.alert_text));
			}
			else if(!isGpsProviderEnabled)
			{
				enableLocationSettings(getString(R.string.gps_alert_text));
			}
			else if(!isNetworkProviderEnabled)
			{
				enableLocationSettings(getString(R.string.network_alert_text));
			}
		}
		catch(Exception e)
		{
			Logger.e("Exception occurred while checking gps settings in ParentHomeView", e);
		}
		finally {
			pd.dismiss();
		}
	}

	/** enables the location settings */
	private void enableLocationSettings(String theAlertText)
	{
		// The dialog cannot be cancelled, so Ok is the only way out, and it opens the system
		// location settings with request code 1.
		AlertDialog.Builder aDialogBuilder = new AlertDialog.Builder(this);
		
		aDialogBuilder
		.setMessage(theAlertText)
		.setCancelable(false)
		
		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			// The settings screen is started for a result so that onActivityResult runs the
			// provider check again when the user comes back.
			public void onClick(DialogInterface theDialog, int theId) {
				
				// Intent to open the Location Services settings
				Intent aCallGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				
				// startActivityForResult with the above intent.
				startActivityForResult(aCallGPSSettingIntent, 1);
			}
		});
		
		AlertDialog aAlertDialog = aDialogBuilder.create();
		aAlertDialog.show();
	}
	
	/**
	 * Runs the same provider check whenever any started activity returns, whatever the request or
	 * result code. Example: back from settings with GPS on and network still off shows the network
	 * alert again, and this repeats until both are on.
	 */
	@Override
	protected void onActivityResult(int theRequestCode, int theResultCode, Intent theIntent)
	{
		try
		{
			boolean isGpsProviderEnabled =  LocationUtil.isGpsEnabled(this);
			boolean isNetworkProviderEnabled =  LocationUtil.isNetworkEnabled(this);
			
			if(isGpsProviderEnabled && isNetworkProviderEnabled)
			{
				startService(new Intent(this, LocationService.class));
			}
			
			// Building and opening an alert dialog, Alerting the user about opening gps and network provider options in the next window
			else if(!isGpsProviderEnabled && !isNetworkProviderEnabled)
			{
				enableLocationSettings(getString(R.string.alert_text));
			}
			else if(!isGpsProviderEnabled)
			{
				enableLocationSettings(getString(R.string.gps_alert_text));
			}
			else if(!isNetworkProviderEnabled)
			{
				enableLocationSettings(getString(R.string.network_alert_text));
			}
		}
		catch(NumberFormatException ex)
		{
			Logger.e("Exception occurred while starting location processor", ex);
		}
		catch(Exception ex)
		{
			Logger.e("Exception occurred while starting location processor", ex);
		}
	}

	/**
	 * Builds and shows a dialog on the given context. Each of the title, message and two buttons
	 * is added only when StringUtil.validString accepts its text, so a dialog can lack any of
	 * them.
	 */
	public void displayAlertDialog(Context context, String title, String message,
			String positiveBtnName, String negativeBtnName,
			DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativeClick)
	{
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		if(StringUtil.validString(title))
		{
			// set title
			alertDialogBuilder.setTitle(title);
		}
		
 		if(StringUtil.validString(message))
 		{
			// set dialog message
			alertDialogBuilder.setMessage(message);
 		}
		
		if(StringUtil.validString(positiveBtnName))
		{
			alertDialogBuilder.setPositiveButton(positiveBtnName, positiveClick);
		}
		
		if(StringUtil.validString(negativeBtnName))
		{
			alertDialogBuilder.setNegativeButton(negativeBtnName, negativeClick);
		}

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	/**
	 * Fetches the location list from the server into mLocations; buildNavDrawerMenu starts this
	 * thread and joins it.
	 */
	class GetLocations extends Thread
	{
		
		@Override
		public void run()
		{
			
			// The previous list is dropped first, so a failed fetch cannot leave stale tracking
			// flags behind.
			if (mLocations != null)
			{
				mLocations.clear();
				mLocations = null;
			}
			
			try
			{
				
				MbServices services = new MbServices(getApplicationContext());
				
				// The connection timeout bounds how long the joined caller in buildNavDrawerMenu
				// can wait for this fetch.
				services.setConnectionTimeout(250);
				mLocations = services.getLocations();
				
			}
			catch (MbServices.MamaBearServicesError e)
			{
				
				// On a service error, mLocations stays null here and the finally block replaces
				// it.
				Logger.e(e.getMessage());
			}
			finally
			{
				
				// An empty list means no guardian or mama row is marked as tracked in the rebuilt
				// drawer.
				if (mLocations == null)
				{
					mLocations = new ArrayList<LocationDetails>();
				}
				
			}
		}
	}
}
