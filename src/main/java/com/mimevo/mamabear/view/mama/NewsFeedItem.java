/*
 * Describes one entry in a news feed, and the constructor chosen fixes its type. No arguments give
 * AD, a UserAlert gives ALERT, a user id with six flags gives HEADER, a String gives
 * SUBSCRIPTION_MESSAGE and a bare type gives that type. Each constructor sets only its own fields,
 * so the rest keep their defaults: a null alert, user id 0, an empty message and false flags.
 * Readers should choose getters according to getNewsFeedType.
 */
package com.mimevo.mamabear.view.mama;

import com.mimevo.mamabear.Networking.Types.UserAlert;

public class NewsFeedItem {
	public enum NewsFeedType {
		ALERT,
		AD,
		HEADER,
		SUBSCRIPTION_MESSAGE,
		DIVIDER,
		CREATE_MESSAGE, // create message button(s)
	}
	
	private UserAlert mAlert = null;
	private NewsFeedType mNewsFeedType = NewsFeedType.AD;
	private int mUserId = 0;
	private String mMessage = "";
	/**
	 * Set only by the HEADER constructor; false for every other item.
	 */
	boolean mIsUsingTwitter;
	boolean mIsUsingFacebook;
	boolean mIsUsingInstagram;
	boolean mIsUsingTumblr;
	boolean mIsUsingSafePlaceAlerts;
	boolean mIsUsingDrivingAlerts;
	
	public NewsFeedItem() {
		// Application-related item (i.e. ad or ad-like content)
	}
	
	public NewsFeedItem(NewsFeedType newsFeedType) {
		mNewsFeedType = newsFeedType;
	}
	
	public NewsFeedItem(UserAlert alert) {
		mAlert = alert;
		mNewsFeedType = NewsFeedType.ALERT;
	}
	
	public NewsFeedItem(int userId, boolean useTwitter, boolean useFacebook, boolean useInstagram, boolean useTumblr, boolean useSafePlaces, boolean useDrivingAlerts) {
		mNewsFeedType = NewsFeedType.HEADER;
		mUserId = userId;
		mIsUsingTwitter = useTwitter;
		mIsUsingFacebook = useFacebook;
		mIsUsingInstagram = useInstagram;
		mIsUsingTumblr = useTumblr;
		mIsUsingSafePlaceAlerts = useSafePlaces;
		mIsUsingDrivingAlerts = useDrivingAlerts;
	}
	
	public NewsFeedItem(String message) {
		mNewsFeedType = NewsFeedType.SUBSCRIPTION_MESSAGE;
		mMessage = message;
	}

	public UserAlert getAlert() {
		return mAlert;
	}
	public int getUserId() { return mUserId; }
	
	public NewsFeedType getNewsFeedType() {
		return mNewsFeedType;
	}
	
	public String getMessage() {
		return mMessage;
	}
	
	public boolean getIsUsingFacebook() {
		return mIsUsingFacebook;
	}

	public boolean getIsUsingTwitter() {
		return mIsUsingTwitter;
	}

	public boolean getIsUsingInstagram() {
		return mIsUsingInstagram;
	}

	public boolean getIsUsingTumblr() {
		return mIsUsingTumblr;
	}

	public boolean getIsUsingSafePlaces() {
		return mIsUsingSafePlaceAlerts;
	}

	public boolean getIsUsingDrivingAlerts() {
		return mIsUsingDrivingAlerts;
	}
	
}
