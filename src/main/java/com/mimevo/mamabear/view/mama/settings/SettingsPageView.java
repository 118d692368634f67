/*
 * Builds the settings screen as a vertical list of rows from locally stored data: a children
 * section with one row per cub and an add row, then a guardians section with the user's own row,
 * one row per guardian and an add row. buildSettingsList decides the order and calls addRow for
 * each entry. addRow inflates the row, sets its icon and click target by RowType and colours it
 * from the shared counter mRowIndex. Each click logs the same event to both analytics services and
 * opens the matching edit or add screen.
 */
package com.mimevo.mamabear.view.mama.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.BaseActivity;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.ImageUtil;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.view.mama.SettingsAddChild;
import com.mimevo.mamabear.view.mama.SettingsAddGuardian;
import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONArray;
import org.json.JSONException;

public class SettingsPageView extends BaseActivity {
	ViewGroup mSettingsPage;
	LayoutInflater mInflater;
	MamaBearUtil mMamaBearUtil;
	/**
	 * Counts only non-header rows across both sections. It starts at 1, so the first data row is
	 * light gray.
	 */
	int mRowIndex = 1;

	/**
	 * Selects a row's icon, click target and colouring in addRow.
	 */
	private enum RowType {
		CHILD, ADD_CHILD, GUARDIAN, ADD_GUARDIAN, MAMA, HEADER, PURCHASE
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_page);
		EasyTracker.getInstance().setContext(this);
		mSettingsPage = (LinearLayout) findViewById(R.id.llSettingsList);
		// Taken from the application context and reused for every row.
		mInflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMamaBearUtil = new MamaBearUtil(SettingsPageView.this);
		buildSettingsList();

	}

	/**
	 * Each addRow call appends at once, so the order of the calls is the on-screen order.
	 */
	private void buildSettingsList() {
		try {
			// Build the list of Children
			addRow(getString(R.string.children), 0, "", RowType.HEADER);
			// Each cub entry must have cubName, cubUserId and cubPhoneNumber; a missing key throws
			// JSONException.
			JSONArray cubArray = mMamaBearUtil.getCubArray();
			for (int i = 0; i < cubArray.length(); i++) {
				String name = cubArray.getJSONObject(i).getString(
						"cubName");
				int user_id = cubArray.getJSONObject(i).getInt(
						"cubUserId");
				String phone = cubArray.getJSONObject(i).getString(
						"cubPhoneNumber");
				addRow(name, user_id, phone, RowType.CHILD);
			}
			addRow(getString(R.string.add_child), 0, "", RowType.ADD_CHILD);
			// Build the list of Guardians
			addRow(getString(R.string.guardians_upper), 0, "", RowType.HEADER);
			// The user's own row always comes first under the guardians header, with its id parsed
			// from the stored string.
			addRow(mMamaBearUtil.getMamaName(),
					Integer.parseInt(mMamaBearUtil.getMamaUserId()),
					mMamaBearUtil.getMamaPhone(), RowType.MAMA);
			JSONArray guardianArray = mMamaBearUtil.getGuardianArray();
			for (int i = 0; i < guardianArray.length(); i++) {
				String name = guardianArray.getJSONObject(i).getString(
						"guardianName");
				int user_id = guardianArray.getJSONObject(i).getInt(
						"guardianUserId");
				String phone = guardianArray.getJSONObject(i).getString(
						"guardianPhoneNumber");
				addRow(name, user_id, phone, RowType.GUARDIAN);
			}
			addRow(getString(R.string.add_guardian), 0, "",
					RowType.ADD_GUARDIAN);
		} catch (JSONException e) {
			Logger.e(
					"Received JSON exception while parsing the cub list", e);
		}

	}

	/**
	 * name becomes the row title. user_id and phone are used only by the row types that need them,
	 * and the header and add rows get 0 and "".
	 */
	private void addRow(final String name, final int user_id,
			final String phone, final RowType type) {
		// Setup resources
		Resources resources = this.getResources();
		final int light_gray = resources.getColor(R.color.settings_menu_bg_light_gray);
		final int dark_gray = resources.getColor(R.color.settings_menu_bg_dark_gray);
		final int orange = resources.getColor(R.color.mamabear_orange);
		// Create rows.
		final View row;
		// Inflated with no parent; the row is attached later by addView.
		row = mInflater.inflate(R.layout.settings_page_item, null);
		TextView title = (TextView) row.findViewById(R.id.tvSettingsListTitle);
		ImageView image = (ImageView) row.findViewById(R.id.ivSettingsListIcon);
		title.setText(name);
		
		// Header rows match no branch here, so they get no click listener.
		if (type == RowType.CHILD) {
			Bitmap avatar = mMamaBearUtil.getCubImage(user_id);
			image.setImageBitmap(ImageUtil.getRoundedCornerBitmap(avatar));
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					EasyTracker.getTracker().trackEvent(
							"UI Action", // category
							"Button Press", // action
							"Edit Child", // label
							1L); // value
					FlurryAgent.logEvent("Edit Child");
					final Intent intent = new Intent();
					intent.setClass(SettingsPageView.this,
							SettingsCubProfile.class);
					// The edit-child screen receives the cub's id, phone and name, with
					// isFromThanksYou set to false.
					intent.putExtra("selectedCubUserId",
							user_id);
					intent.putExtra("selectedCubPhoneNumber", phone);
					intent.putExtra("selectedCubName", name);
					intent.putExtra("isFromThanksYou", false);
					startActivity(intent);
				}
			});
		} else if (type == RowType.ADD_CHILD) {
			image.setImageBitmap(ImageUtil.getRoundedCornerBitmap(ImageUtil
					.getImageBitmap(this, R.drawable.add_child)));
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					EasyTracker.getTracker().trackEvent(
							"UI Action", // category
							"Button Press", // action
							"Add Child", // label
							1L); // value
					FlurryAgent.logEvent("Add Child");
					final Intent intent = new Intent();
					intent.setClass(SettingsPageView.this,
							SettingsAddChild.class);
					startActivity(intent);
				}
			});
		} else if (type == RowType.GUARDIAN) {
			Bitmap avatar = mMamaBearUtil.getUserImage(user_id);
			image.setImageBitmap(ImageUtil.getRoundedCornerBitmap(avatar));
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					EasyTracker.getTracker().trackEvent(
							"UI Action", // category
							"Button Press", // action
							"Edit Guardian", // label
							1L); // value
					FlurryAgent.logEvent("Edit Guardian");
					final Intent intent = new Intent();
					// Editing and adding a guardian open the same screen and differ only in the
					// extras.
					intent.setClass(SettingsPageView.this,
							SettingsAddGuardian.class);
					intent.putExtra("selectedGuardianUserId",
							user_id);
					intent.putExtra("isCreateGuardian", false);
					startActivity(intent);
				}
			});
		} else if (type == RowType.ADD_GUARDIAN) {
			image.setImageBitmap(ImageUtil.getRoundedCornerBitmap(ImageUtil
					.getImageBitmap(this, R.drawable.add_child)));
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					EasyTracker.getTracker().trackEvent(
							"UI Action", // category
							"Button Press", // action
							"Add Guardian", // label
							1L); // value
					FlurryAgent.logEvent("Add Guardian");
					final Intent intent = new Intent();
					intent.setClass(SettingsPageView.this,
							SettingsAddGuardian.class);
					// Id 0 together with isCreateGuardian true opens the screen for a new
					// guardian.
					intent.putExtra("selectedGuardianUserId",0);
					intent.putExtra("isCreateGuardian", true);
					startActivity(intent);
				}
			});
		} else if (type == RowType.MAMA) {
			// The user's own avatar is loaded with getUserImage, the same call used for guardians.
			Bitmap avatar = mMamaBearUtil.getUserImage(user_id);
			image.setImageBitmap(ImageUtil.getRoundedCornerBitmap(avatar));
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					EasyTracker.getTracker().trackEvent(
							"UI Action", // category
							"Button Press", // action
							"Edit Mama", // label
							1L); // value
					FlurryAgent.logEvent("Edit Mama");
					final Intent intent = new Intent();
					intent.setClass(SettingsPageView.this,
							SettingsEditMamaProfile.class);
					startActivity(intent);
				}
			});
		}
		// Set colors
		if (type == RowType.HEADER) {
			image.setVisibility(View.GONE);
			row.setBackgroundColor(Color.WHITE);
			title.setTextColor(orange);
		} else{
			// The counter is tested and then incremented. For example, with two cubs the rows are
			// cub 1 (1, light), cub 2 (2, dark), add child (3, light), and the user's own row (4,
			// dark), so the alternation continues across the guardians header.
			if (mRowIndex++ % 2 == 0) {
				row.setBackgroundColor(dark_gray);
			} else {
				row.setBackgroundColor(light_gray);
			}
		}
		// Add rows
		mSettingsPage.addView(row);
	}
}
