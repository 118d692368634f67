/*
 * Builds the drawer list in code from five string resources and turns a tap into either a screen
 * change or a one-off action. The host activity must call setUp once the drawer exists: it stores
 * the drawer, routes drawer-open events to the callbacks and selects item 0. Positions 0 to 2 are
 * checked in the list and reported to the activity. Home starts another activity and Log out ends
 * the session, and both leave the checked item as it was.
 */
package com.mimevo.mamabear.view.cub.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mimevo.mamabear.LocationService;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.view.cub.CubHomeView;
import com.mimevo.mamabear.view.welcome.WelcomeView;

/**
 * The cub's drawer menu: Messages (0), Map (1), Feedback (2), Home (the home panel) and Log out.
 * The first item is selected on start.
 */
public class CubNavigationDrawerFragment extends Fragment {
	private static final int HOME_POSITION = 3;
	private static final int LOGOUT_POSITION = 4;

	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
		void onLogout();
		void onDrawerOpen();
	}

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;
	private ListView mDrawerListView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host does not implement NavigationDrawerCallbacks, and
		// every later path relies on mCallbacks being set.
		mCallbacks = (NavigationDrawerCallbacks) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDrawerListView = new ListView(inflater.getContext());
		mDrawerListView.setBackgroundColor(0xFFFFFFFF);
		mDrawerListView.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_activated_1,
				new String[] {getString(R.string.child_nav_drawer_messages), getString(R.string.child_nav_drawer_map),
						getString(R.string.child_feedback_email_chooser_title), getString(R.string.child_nav_drawer_home), getString(R.string.logout)}));
		// Single choice lets setItemChecked highlight the current screen through the activated
		// list layout.
		mDrawerListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return mDrawerListView;
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				mCallbacks.onDrawerOpen();
			}
		});
		// Runs after the drawer is stored, so the first selection also closes the drawer.
		selectItem(0);
	}


	private void selectItem(int position) {
		// Both are null before setUp, so a tap at that point does not try to close the drawer.
		if (mDrawerLayout != null && mFragmentContainerView != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (position == HOME_POSITION) {
			startActivity(new Intent(getActivity(), CubHomeView.class));
			return;
		}
		if (position == LOGOUT_POSITION) {
			logout();
			return;
		}
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}
		mCallbacks.onNavigationDrawerItemSelected(position);
	}

	/** Clears the stored login, stops location tracking and returns to the welcome screen. */
	private void logout() {
		Activity activity = getActivity();
		// Clears every key in the MamaBearPreferences file (mode 0 is private) with a synchronous
		// commit, so the data is gone before the welcome screen starts.
		activity.getSharedPreferences("MamaBearPreferences", 0).edit().clear().commit();
		activity.stopService(new Intent(activity, LocationService.class));
		mCallbacks.onLogout();
		// CLEAR_TOP with NEW_TASK brings up the welcome screen and removes the activities above
		// it, and finish closes this one too.
		activity.startActivity(new Intent(activity, WelcomeView.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
		activity.finish();
	}
}
