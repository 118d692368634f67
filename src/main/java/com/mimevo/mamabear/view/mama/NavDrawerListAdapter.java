/*
 * Binds a list of NavDrawerItem objects to the navigation drawer's ListView, with one recycled row
 * layout per item. The adapter keeps the caller's list itself rather than a copy, so count, items
 * and rows reflect that list as it stands whenever the ListView asks. Section headers are reported
 * as disabled so they cannot be selected. getView rebuilds a row from its item: icon, a map marker
 * tinted by tracking status, background by type and position, title and an optional counter.
 */
package com.mimevo.mamabear.view.mama;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.ImageUtil;

import java.util.ArrayList;

public class NavDrawerListAdapter extends BaseAdapter{
     
    private Context mContext;
    private ArrayList<NavDrawerItem> mNavDrawerMenuItems;
     
    public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerMenuItems){
        this.mContext = context;
        this.mNavDrawerMenuItems = navDrawerMenuItems;
    }
 
    @Override
    public int getCount() {
        return mNavDrawerMenuItems.size();
    }
 
    @Override
    public Object getItem(int position) {       
        return mNavDrawerMenuItems.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list order does.
        return position;
    }
    
    @Override
    public boolean areAllItemsEnabled()
    {
        // Returning false makes the ListView ask isEnabled for each row, which is how header rows
        // are kept unselectable.
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
    	boolean value;
        NavDrawerItem item = (NavDrawerItem)getItem(position);
        
        if (item.getType() == NavDrawerItem.MenuItemType.SECTION_HEADER) {
        	value = false;
        } else {
        	value = true;
        }
        
        return value;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still shows the previous item's state, so every branch below sets
		// visibility and colors explicitly instead of relying on the layout defaults.
		View currentRow = convertView;
		Resources res = mContext.getResources();
		int bkgrdColorLightGray = res.getColor(R.color.nav_menu_bg_light_gray);
		int bkgrdColorDarkGray = res.getColor(R.color.nav_menu_bg_dark_gray);
		int bkgrdColorOrange = res.getColor(R.color.mamabear_orange);
		
        if(currentRow == null){
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            currentRow = inflater.inflate(R.layout.drawer_list_item, null);            	
        }
 
        NavDrawerItem item = (NavDrawerItem)this.getItem(position);
        ImageView imgIcon = (ImageView) currentRow.findViewById(R.id.icon);
        ImageView imgMapMarker = (ImageView) currentRow.findViewById(R.id.locationIndicator);
        TextView txtTitle = (TextView) currentRow.findViewById(R.id.title);
        TextView txtCount = (TextView) currentRow.findViewById(R.id.counter);
        
        if (item.getIcon() == null) {
        	imgIcon.setVisibility(View.GONE);
        } else {
        	imgIcon.setVisibility(View.VISIBLE);
        	imgIcon.setImageBitmap(mNavDrawerMenuItems.get(position).getIcon());
        }
        
    	// Only guardian and mama rows carry a marker. The white marker bitmap goes through
    	// changeBitmapColor with green when tracking is on and red when it is off. The marker is
    	// hidden for every other type so a recycled row does not keep it.
    	if ((item.getType() == NavDrawerItem.MenuItemType.GUARDIAN) || (item.getType() == NavDrawerItem.MenuItemType.MAMA)) {
    		imgMapMarker.setVisibility(View.VISIBLE);
    		Bitmap mapMarkerIcon = ((BitmapDrawable)mContext.getResources().getDrawable(R.drawable.white_map_marker)).getBitmap();
    		
    		boolean isLocationTrackingOn = item.getLocationTrackingStatus();
        	Bitmap colorCorrectedMarkerIcon;
        	if (isLocationTrackingOn) {
        		colorCorrectedMarkerIcon = ImageUtil.changeBitmapColor(mapMarkerIcon, Color.GREEN);
        	} else {
        		colorCorrectedMarkerIcon = ImageUtil.changeBitmapColor(mapMarkerIcon, Color.RED);
        	}
        	
        	imgMapMarker.setImageBitmap(colorCorrectedMarkerIcon);
    	} else {
    		imgMapMarker.setVisibility(View.GONE);
    	}
    	
        // Headers are orange with white text. Other rows alternate light and dark gray by
        // position, so a row keeps its shade however often it is drawn.
        if (item.getType() == NavDrawerItem.MenuItemType.SECTION_HEADER) {
        	currentRow.setBackgroundColor(bkgrdColorOrange);
            txtTitle.setTextColor(Color.WHITE);
        } else if (position % 2 == 1) {
        	currentRow.setBackgroundColor(bkgrdColorDarkGray);
            txtTitle.setTextColor(mContext.getResources().getColor(R.color.font_dark_gray));
        } else {
        	currentRow.setBackgroundColor(bkgrdColorLightGray);
            txtTitle.setTextColor(mContext.getResources().getColor(R.color.font_dark_gray));
        }
        
        //Set the data in the row
        txtTitle.setText(mNavDrawerMenuItems.get(position).getTitle());

        if(mNavDrawerMenuItems.get(position).getCounterVisibility()){
            // a recycled row may have the counter hidden
            txtCount.setVisibility(View.VISIBLE);
            txtCount.setText(mNavDrawerMenuItems.get(position).getCount());
        }else{
            // hide the counter view
        	txtCount.setVisibility(View.GONE);           
        }
        
        return currentRow;
	}
}
