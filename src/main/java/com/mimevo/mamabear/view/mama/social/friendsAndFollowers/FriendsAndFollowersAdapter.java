/*
 * Fills one ListView row per SocialFriend from the list given at construction, reusing recycled
 * rows. Each row gets the name, an "@" screen name, a description and an avatar. The alert type
 * fixed at construction decides whether screen names may show at all. The list is held by
 * reference, not copied.
 */
package com.mimevo.mamabear.view.mama.social.friendsAndFollowers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimevo.mamabear.Networking.Types.SocialFriend;
import com.mimevo.mamabear.Networking.Types.UserAlert;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.StringUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * One row per social friend: avatar, name and, for the networks that have them, the screen name
 * (Twitter, Instagram, Tumblr) and description.
 */
public class FriendsAndFollowersAdapter extends BaseAdapter {
	private final Context mContext;
	private final ArrayList<SocialFriend> mFriends;
	private final UserAlert.AlertType mAlertType;

	public FriendsAndFollowersAdapter(Context theContext, ArrayList<SocialFriend> theFriends, UserAlert.AlertType theAlertType) {
		mContext = theContext;
		mFriends = theFriends;
		mAlertType = theAlertType;
	}

	public int getCount() {
		return mFriends.size();
	}

	public Object getItem(int position) {
		return mFriends.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids stay tied to a friend only while the list's order
		// does not change.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Every field and visibility below is set on each call, so nothing from the friend a
		// recycled row last showed can leave a trace.
		View aRow = convertView != null ? convertView
				: LayoutInflater.from(mContext).inflate(R.layout.friends_and_followers_item, parent, false);
		SocialFriend aFriend = mFriends.get(position);
		((TextView) aRow.findViewById(R.id.tvFriendName)).setText(aFriend.name);
		TextView aScreenName = (TextView) aRow.findViewById(R.id.tvFriendScreenName);
		// Facebook friends never show a screen name; for other types it shows only when
		// StringUtil.validString accepts it, and otherwise the view is emptied and set to GONE.
		boolean aHasScreenName = mAlertType != UserAlert.AlertType.FACEBOOK_FRIENDS && StringUtil.validString(aFriend.screenName);
		aScreenName.setText(aHasScreenName ? "@" + aFriend.screenName : "");
		aScreenName.setVisibility(aHasScreenName ? View.VISIBLE : View.GONE);
		TextView aDescription = (TextView) aRow.findViewById(R.id.tvFriendDescription);
		aDescription.setText(aFriend.description);
		aDescription.setVisibility(StringUtil.validString(aFriend.description) ? View.VISIBLE : View.GONE);
		ImageView aAvatar = (ImageView) aRow.findViewById(R.id.ivFriendAvatar);
		// Without a usable URL the profile icon is set directly; with one, Picasso shows that same
		// icon as a placeholder until the picture loads.
		if (StringUtil.validString(aFriend.avatarUrl)) {
			Picasso.with(mContext).load(aFriend.avatarUrl).placeholder(R.drawable.icon_profile).into(aAvatar);
		} else {
			aAvatar.setImageResource(R.drawable.icon_profile);
		}
		return aRow;
	}
}
