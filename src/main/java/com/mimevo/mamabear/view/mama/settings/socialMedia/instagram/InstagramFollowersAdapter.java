/*
 * Shows each Instagram follower as a list row holding a name and a checkbox the user cannot tap.
 * getView inflates a new row on every call and picks the row's background from its position so the
 * rows form one rounded block. It shows the full name, or the username when that is empty, and
 * sets the checkbox to match the item's checked flag.
 */
package com.mimevo.mamabear.view.mama.settings.socialMedia.instagram;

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

import java.util.ArrayList;

import org.json.JSONArray;

public class InstagramFollowersAdapter extends ArrayAdapter<InstagramFollowers> {

	private Context context;
	ArrayList<InstagramFollowers> itsFollowsList;
	InstagramFollowers itsFollowItems;
	JSONArray itsSelectedFollows = new JSONArray();

	public InstagramFollowersAdapter(Context context, ArrayList<InstagramFollowers> aFollowsList,
			JSONArray aSelectedFollows) {
		super(context, R.layout.instagram_follows_list_items, aFollowsList);
		this.context = context;
		itsFollowsList = aFollowsList;
		itsSelectedFollows = aSelectedFollows;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.instagram_follows_list_items, parent, false);
		TextView textView = (TextView) rowView.findViewById(R.id.tvInstagramNameList);
		RelativeLayout viewLayout = (RelativeLayout) rowView.findViewById(R.id.rlInstagramListLayout);
		CheckBox aCheckbox = (CheckBox) rowView.findViewById(R.id.tvInstagramNameImage);
		// The checkbox takes neither focus nor clicks, so taps go to the list row, and the box
		// only displays isChecked.
		aCheckbox.setFocusable(false);
		aCheckbox.setButtonDrawable(R.drawable.checkbox_notify);
		aCheckbox.setClickable(false);
		// One item gets the fully rounded background; otherwise the first row gets the top piece,
		// the last gets the bottom piece and the rest are plain white, e.g. 3 items give top,
		// white, bottom.
		if (itsFollowsList.size() == 1) {
			viewLayout.setBackgroundResource(R.drawable.alerts_field_bg);
		} else if (position == 0) {
			viewLayout.setBackgroundResource(R.drawable.white_lable_top_notify);
		} else if (position == itsFollowsList.size() - 1) {
			viewLayout.setBackgroundResource(R.drawable.white_lable_bottom_notify);
		} else {
			viewLayout.setBackgroundColor(Color.WHITE);
		}
		itsFollowItems = itsFollowsList.get(position);
		// An empty full name falls back to the username.
		if (itsFollowItems.getFullName().equals(""))
			textView.setText(itsFollowItems.getUsername());
		else
			textView.setText(itsFollowItems.getFullName());
		if (itsFollowItems.isChecked()) {
			aCheckbox.setChecked(true);
		} else {
			aCheckbox.setChecked(false);
		}

		return rowView;
	}
}
