/*
 * Data holder for one alert assignment, in which each of the fifteen private fields has a getter
 * and setter that store and return the value unchanged, with no validation or conversion. Flags
 * are ints, coordinates and radius are strings, and the time and notify lists stay as raw JSON.
 */
package com.mimevo.mamabear.view.mama.settings;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAlertAssignmentItems {
	
	private int userAlertAssignmentId;
	private int cubUserId;
	private int alertVersion;
	/**
	 * Arrival and departure flags are plain ints, and nothing here limits them to 0 or 1.
	 */
	private int isArrivalAlert;
	private int isDepartureAlert;
	/**
	 * The array is held by reference, so changes a caller makes to the array it passed or received
	 * show through this object.
	 */
	private int[] days;
	private int alertStatus;
	
	/**
	 * Both JSON values are kept as the same objects the caller supplied, so mutating them
	 * elsewhere changes what the getters return.
	 */
	private JSONObject time;
	private JSONArray notifyTo;
	
	private String type;
	private String address;
	private String name;
	/**
	 * Coordinates are stored as text, so any numeric use must parse them first and handle a null
	 * or malformed value.
	 */
	private String lat;
	private String lng;
	/**
	 * The radius is text as well, and no unit or range is enforced here.
	 */
	private String geoFenceRadius;
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public int getAlertVersion() {
		return alertVersion;
	}
	
	public void setAlertVersion(int alertVersion) {
		this.alertVersion = alertVersion;
	}

	public int getUserAlertAssignmentId() {
		return userAlertAssignmentId;
	}
	
	public void setUserAlertAssignmentId(int userAlertAssignmentId) {
		this.userAlertAssignmentId = userAlertAssignmentId;
	}
	
	public int getAlertStatus() {
		return alertStatus;
	}
	
	public void setAlertStatus(int alertStatus) {
		this.alertStatus = alertStatus;
	}
	
	public int getIsArrivalAlert() {
		return isArrivalAlert;
	}
	
	public void setIsArrivalAlert(int isArrivalAlert) {
		this.isArrivalAlert = isArrivalAlert;
	}
	
	public int getIsDepartureAlert() {
		return isDepartureAlert;
	}
	
	public void setIsDepartureAlert(int isDepartureAlert) {
		this.isDepartureAlert = isDepartureAlert;
	}
	
	public JSONObject getTime() {
		return time;
	}
	
	public void setTime(JSONObject time) {
		this.time = time;
	}
	
	public String getAddress() {
		return address;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getLat() {
		return lat;
	}
	
	public void setLat(String lat) {
		this.lat = lat;
	}
	
	public String getLng() {
		return lng;
	}
	
	public void setLng(String lng) {
		this.lng = lng;
	}
	public String getGeoFenceRadius() {
		return geoFenceRadius;
	}
	
	public void setGeoFenceRadius(String geoFenceRadius) {
		this.geoFenceRadius = geoFenceRadius;
	}
	
	public JSONArray getNotifyTo() { 
		return notifyTo; 
	}
	
	public void setNotifyTo(JSONArray notifyTo) {
		this.notifyTo = notifyTo; 
	}
	
	public int[] getDays() {
		return days; 
	}
	
	/**
	 * The caller's array is stored as given, not copied, so a null or empty array is accepted
	 * unchanged.
	 */
	public void setDays(int[] days) {
		this.days = days; 
	}

	public int getCubUserId() {
		return cubUserId;
	}

	public void setCubUserId(int cubUserId) {
		this.cubUserId = cubUserId;
	}
	
}
