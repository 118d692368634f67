/*
 * Holds one alert's values as strings, numbers and flags, set through plain accessors, and orders
 * alerts by time. setCubAlertTime keeps the raw time text and also parses it into cubAlertDate
 * with the pattern yyyy-MM-dd HH:mm:ss. When the text does not parse, it uses the current moment
 * instead. compareTo reads only that parsed Date, so any two items that are compared, for example
 * by a sort, must each have had setCubAlertTime called first, or the comparison meets a null Date.
 * No other setter touches cubAlertDate.
 */
package com.mimevo.mamabear.view.mama.alerts;

import com.mimevo.mamabear.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements Comparable so lists of alerts can be sorted by time alone; other fields play no part
 * in the ordering.
 */
public class AlertItems implements Comparable<AlertItems>{
	
	private long cubUserId;
	private long cubAlertId;
	private String cubAlertsAddress;
	private String cubAlertsLat;
	private String cubAlertsLng;
	private String cubAlertTime;
	private String cubAlertsType;
	private String cubsAlertSubType;
	private String cubAlertsMessage;
	private String cubAlertsInfo;
	private String cubAlertsAddressName;
	private String visitedDuration;
	private boolean hasAddress;
	private boolean hasSignificantStops;
	private String imageUrl;
	private String cubEmoji;
	private boolean hasEmoji;
	private String sendToScreen;
	
	/**
	 * Parsed form of cubAlertTime, written only by setCubAlertTime and read only by compareTo; it
	 * stays null until that setter runs.
	 */
	private Date cubAlertDate;

	public boolean isHasEmoji() {
		return hasEmoji;
	}

	public void setHasEmoji(boolean hasEmoji) {
		this.hasEmoji = hasEmoji;
	}

	public String getCubEmoji() {
		return cubEmoji;
	}

	public void setCubEmoji(String cubEm) {
		this.cubEmoji = cubEm;
	}

	public long getCubAlertId() {
		return cubAlertId;
	}

	public void setCubAlertId(long cubAlertsId) {
		this.cubAlertId = cubAlertsId;
	}

	public String getCubAlertTime() {
		return cubAlertTime;
	}

	/**
	 * The raw text is stored before parsing, so getCubAlertTime returns it unchanged even when
	 * parsing fails. Locale.ENGLISH keeps parsing independent of the device language, and a fresh
	 * formatter is made on each call, so items share no formatter state.
	 */
	public void setCubAlertTime(String cubAlertTime) {
		try {
			// make sure we have the correct 24 hour format time represented for the date/time
			this.cubAlertTime = cubAlertTime;
			SimpleDateFormat alertsDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
			cubAlertDate = alertsDF.parse(cubAlertTime);
		} catch (ParseException e) {
			Logger.e("Error parsing date/time string = "+cubAlertTime, e);
			// An unparseable time is treated as now, so that alert sorts after every alert whose
			// time parsed to an earlier moment.
			cubAlertDate = Calendar.getInstance().getTime();
		}
		
	}

	public String getCubAlertsAddress() {
		return cubAlertsAddress;
	}

	
	public void setCubAlertsAddress(String cubAlertsAddress) {
		this.cubAlertsAddress = cubAlertsAddress;
	}

	public String getCubAlertsLat() {
		return cubAlertsLat;
	}

	public void setCubAlertsLat(String cubAlertsLat) {
		this.cubAlertsLat = cubAlertsLat;
	}

	public String getCubAlertsLng() {
		return cubAlertsLng;
	}

	public void setCubAlertsLng(String cubAlertsLng) {
		this.cubAlertsLng = cubAlertsLng;
	}

	public String getCubAlertsType() {
		return cubAlertsType;
	}

	public void setCubAlertsType(String cubAlertsType) {
		this.cubAlertsType = cubAlertsType;
	}

	public String getCubAlertsMessage() {
		return cubAlertsMessage;
	}

	public void setCubAlertsMessage(String cubAlertsMessage) {
		this.cubAlertsMessage = cubAlertsMessage;
	}

	public long getCubUserId() {
		return cubUserId;
	}

	public void setCubUserId(long cubUserId) {
		this.cubUserId = cubUserId;
	}

	public String getCubAlertsInfo() {
		return cubAlertsInfo;
	}

	public void setCubAlertsInfo(String cubAlertsInfo) {
		this.cubAlertsInfo = cubAlertsInfo;
	}
	
	public boolean isHasAddress() {
		return hasAddress;
	}

	public void setHasAddress(boolean arrivalFound) {
		this.hasAddress = arrivalFound;
	}

	public boolean isHasSignificantStops() {
		return hasSignificantStops;
	}

	public void setHasSignificantStops(boolean hasSignificantStops) {
		this.hasSignificantStops = hasSignificantStops;
	}

	public String getVisitedDuration() {
		return visitedDuration;
	}

	public void setVisitedDuration(String visitedDuration) {
		this.visitedDuration = visitedDuration;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageLink) {
		this.imageUrl = imageLink;
	}
	
	public String getSendToScreen() {
		return sendToScreen;
	}

	public void setSendToScreen(String sendTo) {
		this.sendToScreen = sendTo;
	}

	public String getCubAlertsAddressName() {
		return cubAlertsAddressName;
	}

	public void setCubAlertsAddressName(String cubAlertsAddressName) {
		this.cubAlertsAddressName = cubAlertsAddressName;
	}

	public String getCubsAlertSubType() {
		return cubsAlertSubType;
	}

	public void setCubsAlertSubType(String cubsAlertSubType) {
		this.cubsAlertSubType = cubsAlertSubType;
	}
	/**
	 * Leaves out the coordinates, the raw time, visited duration, image link and send-to-screen
	 * value, so two items can print alike yet differ in those fields.
	 */
	@Override
	public String toString() {
		return "AlertItems{" +
				"cubUserId=" + cubUserId +
				", cubAlertsId='" + cubAlertId + '\'' +
				", cubAlertsAddress='" + cubAlertsAddress + '\'' +
				", cubAlertsType='" + cubAlertsType + '\'' +
				", cubsAlertSubType='" + cubsAlertSubType + '\'' +
				", cubAlertsMessage='" + cubAlertsMessage + '\'' +
				", cubAlertsInfo='" + cubAlertsInfo + '\'' +
				", cubAlertsAddressName='" + cubAlertsAddressName + '\'' +
				", cubEmoji='" + cubEmoji + '\'' +
				", hasEmoji=" + hasEmoji +
				", hasAddress=" + hasAddress +
				", hasSignificantStops=" + hasSignificantStops +
				'}';
	}

	
	/**
	 * Orders by cubAlertDate ascending: on the same day, an item at 10:00:00 compared with one at
	 * 10:30:00 gives -1, and the reverse gives 1. The same object, or two distinct items with
	 * equal dates, gives 0, while equals is not overridden, so such items still differ under
	 * equals.
	 */
	@Override
	public int compareTo(AlertItems that) {
		int result = 0;
		if (this != that) {
			if (this.cubAlertDate.before(that.cubAlertDate)) {
				result = -1;
			} else if (this.cubAlertDate.after(that.cubAlertDate)) {
				result = 1;
			}
		}
		return result;
	}


	
}
