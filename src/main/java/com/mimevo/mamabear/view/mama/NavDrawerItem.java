/*
 * Holds what one navigation drawer row shows: title, icon, user id, phone, row type, an optional
 * counter and a location-tracking flag. The constructors shape the icon once through formatIcon,
 * which reads isRoundIconRequired, so each constructor sets that flag before the icon. Fields a
 * constructor does not take keep their defaults: the counter is hidden with text "0" and tracking
 * is off. The no-argument form also leaves type and title null.
 */
package com.mimevo.mamabear.view.mama;

import android.graphics.Bitmap;

import com.mimevo.mamabear.util.ImageUtil;

public class NavDrawerItem {
	/**
	 * Row kinds; the adapter disables SECTION_HEADER rows and draws a map marker only for GUARDIAN
	 * and MAMA.
	 */
	public enum MenuItemType {
		SECTION_HEADER,
		FAMILY,
		MAMA,
		GUARDIAN,
		ADD_GUARDIAN,
		CHILD,
		ADD_CHILD,
		SETTINGS,
		ABOUT,
		TEAMSNAP_SETTINGS,
		SUBSCRIPTION,
		LOGOUT,
		SHARE_MAMABEAR,
	}
	public static final int FAMILY_USER_ID = 0;
	
	private String title;
	private Bitmap icon;
	private int user_id;
	private String phone;
	private String count = "0";
	private boolean isCounterVisible = false;
	/**
	 * Read by formatIcon, so it must hold its final value before formatIcon runs; the first
	 * constructor sets it to true explicitly before the icon line for that reason.
	 */
	private boolean isRoundIconRequired = true;
	private boolean isLocationTrackingOn = false;
	private MenuItemType type;
	
	public NavDrawerItem(){}

	public NavDrawerItem(String title, Bitmap icon, int user_id, String phone, MenuItemType type){
        this.title = title;
        this.isRoundIconRequired = true;
        this.icon = formatIcon(icon);
        this.user_id = user_id;
        this.phone = phone;
        this.type = type;
    }

    public NavDrawerItem(String title, Bitmap icon, int user_id, String phone, MenuItemType type, boolean useRoundedCorners, boolean isLocTrackingOn){
        this.title = title;
        this.isRoundIconRequired = useRoundedCorners;
        this.icon = formatIcon(icon);
        this.user_id = user_id;
        this.phone = phone;
        this.type = type;
        this.isLocationTrackingOn = isLocTrackingOn;
    }

    public NavDrawerItem(String title, Bitmap icon, int user_id, String phone, MenuItemType type, boolean useRoundedCorners, boolean isCounterVisible, String count){
        this.title = title;
        this.isRoundIconRequired = useRoundedCorners;
        this.icon = formatIcon(icon);
        this.user_id = user_id;
        this.phone = phone;
        this.type = type;
        this.isCounterVisible = isCounterVisible;
        this.count = count;
    }
    
    /**
     * A null icon stays null, which makes the adapter hide the icon view. When rounding is
     * required, the bitmap is scaled to a size of 120 and given rounded corners; otherwise it is
     * kept as passed.
     */
    private Bitmap formatIcon(Bitmap icon) {    
        Bitmap output = null;
        
        //Sanity check that we have a valid icon to, um, format
        if (icon == null) {
        	output = null;
        } else if (isRoundIconRequired) {
	        Bitmap scaledBitmap = ImageUtil.scaleImageForSize(icon, 120);
	        output = ImageUtil.getRoundedCornerBitmap(scaledBitmap);
        } else {
        	output = icon;
        }
        
        return output;
    }

    public String getTitle() {
        return title;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public String getPhone() {
        return phone;
    }

    public int getUserId() {
        return user_id;
    }

    public String getCount() {
        return count;
    }

    public boolean getCounterVisibility() {
        return isCounterVisible;
    }
    
    public boolean getLocationTrackingStatus() {
		return isLocationTrackingOn;
	}

    public MenuItemType getType() {
        return type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Unlike the constructors, this rounds the bitmap whatever isRoundIconRequired holds, and it
     * does not scale it first.
     */
    public void setIcon(Bitmap icon) {
        this.icon = ImageUtil.getRoundedCornerBitmap(icon);
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setUserId(int user_id) {
        this.user_id = user_id;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public void setCounterVisibility(boolean isCounterVisibile) {
        this.isCounterVisible = isCounterVisibile;
    }
    
    public void setLocationTrackingStatus(boolean isLocTrackingOn) {
   		this.isLocationTrackingOn = isLocTrackingOn;
   }

    public void setType(MenuItemType type) {
        this.type = type;
    }
}
