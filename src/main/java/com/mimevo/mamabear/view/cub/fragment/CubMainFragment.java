/*
 * Hosts one child fragment in a FrameLayout it creates in code and picks that child from the
 * "position" argument once the activity exists. The menu, keyboard, back and result calls coming
 * from the activity are passed on to the child. Each call is dropped while there is no child, that
 * is, before onActivityCreated.
 */
package com.mimevo.mamabear.view.cub.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The cub's screen for a drawer position: CubMessageFragment (0) or CubMapFragment (1), shown as
 * a child fragment; the activity's calls are forwarded to it.
 */
public class CubMainFragment extends Fragment {
	/**
	 * A generated id per instance, so two of these fragments in one activity never share a
	 * container id.
	 */
	private final int CHILD_CONTAINER_ID = View.generateViewId();
	private BaseFragment mChild;

	@Override
	public void onAttach(Activity theActivity) {
		super.onAttach(theActivity);
		// The cub fragments report to the activity through these shared callbacks.
		if (theActivity instanceof BaseFragment.MenuChangeCallback) {
			// The callbacks are static, so the most recently attached activity receives them for
			// all cub fragments.
			BaseFragment.menuCallback = (BaseFragment.MenuChangeCallback) theActivity;
		}
		if (theActivity instanceof BaseFragment.BackButtonCallback) {
			BaseFragment.backButtonCallback = (BaseFragment.BackButtonCallback) theActivity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout aFrame = new FrameLayout(inflater.getContext());
		aFrame.setId(CHILD_CONTAINER_ID);
		return aFrame;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A missing bundle or key means position 0, and any value other than 1 gives the message
		// screen.
		int aPosition = getArguments() == null ? 0 : getArguments().getInt("position", 0);
		mChild = aPosition == 1 ? new CubMapFragment() : new CubMessageFragment();
		// commit runs asynchronously, so mChild already receives forwarded calls before the child
		// is attached.
		getChildFragmentManager().beginTransaction().replace(CHILD_CONTAINER_ID, mChild).commit();
	}

	public void sendMessage() {
		if (mChild != null) {
			mChild.sendMessage();
		}
	}

	public void refreshNewsFeed() {
		if (mChild != null) {
			mChild.refreshNewsFeed();
		}
	}

	public void closeKeyBoard() {
		if (mChild != null) {
			mChild.closeKeyBoard();
		}
	}

	public void backButtonPressed() {
		if (mChild != null) {
			mChild.backButtonPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mChild != null) {
			mChild.onActivityResult(requestCode, resultCode, data);
		}
	}
}
