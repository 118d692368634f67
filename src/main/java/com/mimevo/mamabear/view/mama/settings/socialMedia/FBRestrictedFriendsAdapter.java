/*
 * Binds a list of friend items to rows of a list view, one inflated row per position, each showing
 * the friend's name and a checkbox that mirrors the item's checked state. getView picks each row's
 * background from its position, so the rows render as one grouped block with rounded top and
 * bottom ends.
 */
package com.mimevo.mamabear.view.mama.settings.socialMedia;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimevo.mamabear.R;
import com.mimevo.mamabear.view.mama.settings.socialMedia.instagram.FacebookFriendsItem;

import java.util.ArrayList;

import org.json.JSONArray;

public class FBRestrictedFriendsAdapter extends ArrayAdapter<FacebookFriendsItem> {

	private Context context;

	ArrayList<FacebookFriendsItem> itsFriendsList;
	JSONArray itsSelectedFriends = new JSONArray();
	FacebookFriendsItem itsFriendsItems;

	public FBRestrictedFriendsAdapter(Context context, ArrayList<FacebookFriendsItem> aFollowsList, JSONArray aSelectedFollows) {
		super(context, R.layout.instagram_follows_list_items, aFollowsList);
		this.context = context;
		itsFriendsList = aFollowsList;
		itsSelectedFriends = aSelectedFollows;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated for each call; convertView is not read.
		View rowView = inflater.inflate(R.layout.instagram_follows_list_items, parent, false);

		TextView textView = (TextView) rowView.findViewById(R.id.tvInstagramNameList);
		RelativeLayout viewLayout = (RelativeLayout) rowView.findViewById(R.id.rlInstagramListLayout);
		CheckBox aCheckbox = (CheckBox) rowView.findViewById(R.id.tvInstagramNameImage);
		// With focus and clicks turned off, taps fall through to the list row and the checkbox
		// only displays state.
		aCheckbox.setFocusable(false);
		aCheckbox.setButtonDrawable(R.drawable.checkbox_notify);
		aCheckbox.setClickable(false);

		// A lone item gets the full field background; otherwise position 0 gets the top piece, the
		// last position the bottom piece, and the rest plain white, so three items give top,
		// white, bottom.
		if (itsFriendsList.size() == 1) {
			viewLayout.setBackgroundResource(R.drawable.alerts_field_bg);
		} else if (position == 0) {
			viewLayout.setBackgroundResource(R.drawable.white_lable_top_notify);
		} else if (position == itsFriendsList.size() - 1) {
			viewLayout.setBackgroundResource(R.drawable.white_lable_bottom_notify);
		} else {
			viewLayout.setBackgroundColor(Color.WHITE);
		}
		itsFriendsItems = itsFriendsList.get(position);
		textView.setText(itsFriendsItems.getName());

		if (itsFriendsItems.isChecked()) {
			aCheckbox.setChecked(true);
		}
		else {
			aCheckbox.setChecked(false);
		}

		return rowView;
	}
}
