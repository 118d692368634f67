/*
 * Runs once per cub fix. evaluateAndCreateAlerts reads the stored config, then calls
 * evaluateDriving or evaluatePlaces for each assignment kind whose status is on, in the order
 * driving, safe places, restricted places. Those methods add alert objects, built by alert and
 * message, to one shared array, and use isDue and the stored state to record when each alert
 * fired. Only after every kind is checked is the array posted in a single call; if nothing fired,
 * nothing is sent.
 */
package com.mimevo.mamabear.alerts;

import android.content.Context;

import com.mimevo.mamabear.Networking.Types.UserAlert;
import com.mimevo.mamabear.dto.Location;
import com.mimevo.mamabear.util.AlertsUtil;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.key.LocationConfigKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Checks a cub's fix against the alert assignments stored on the device (driving speed limit,
 * safe places, restricted places) and posts the alerts it raises to the coordinate server. Each
 * alert repeats at most once per its interval (configJson, minutes); the last alert time and
 * whether the cub was inside each safe place are kept in the *Alerts preferences.
 */
public class AlertProcessor
{
	private final Context mContext;
	private final MamaBearUtil mMamaBearUtil;

	public AlertProcessor(Context theContext)
	{
		mContext = theContext;
		mMamaBearUtil = new MamaBearUtil(theContext);
	}

	public void evaluateAndCreateAlerts(Location theLocation)
	{
		try
		{
			JSONArray aAlerts = new JSONArray();
			// Alert times are stored as local time text without a zone and compared by
			// isValidAlerts against the interval.
			String aNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
			// A fix whose coordinates do not parse throws here and is dropped by the catch below
			// before any check runs.
			double aLat = Double.parseDouble(theLocation.getLat());
			double aLng = Double.parseDouble(theLocation.getLng());
			JSONObject aConfig = mMamaBearUtil.getConfigJson();

			if (mMamaBearUtil.getAlertAssignmentStatus("DRIVING"))
			{
				// The interval defaults are text because they are passed on as text: 15 for
				// driving and 30 for places.
				evaluateDriving(theLocation, aNow, aConfig.optString("drivingAlertInterval", "15"), aAlerts);
			}
			if (mMamaBearUtil.getAlertAssignmentStatus("SAFE_PLACE"))
			{
				evaluatePlaces("SAFE_PLACE", "safePlaceList", aLat, aLng, theLocation, aNow,
						aConfig.optString("safePlaceAlertInterval", "30"), aAlerts);
			}
			if (mMamaBearUtil.getAlertAssignmentStatus("RESTRICTED_PLACE"))
			{
				evaluatePlaces("RESTRICTED_PLACE", "restrictedPlaceList", aLat, aLng, theLocation, aNow,
						aConfig.optString("restrictedPlaceAlertInterval", "30"), aAlerts);
			}
			if (aAlerts.length() > 0)
			{
				AlertsUtil.insertAlerts(mMamaBearUtil.getCoordinateServerUrl(), new JSONObject().put("alerts", aAlerts), mContext);
			}
		}
		catch (Exception theException)
		{
			// Any failure is logged and swallowed, so the caller never sees it. State already
			// saved by an earlier check stays saved, but alerts collected so far are not sent.
			Logger.e("Exception occurred while evaluating alerts", theException);
		}
	}

	private void evaluateDriving(Location theLocation, String theNow, String theInterval, JSONArray theAlerts) throws JSONException
	{
		JSONObject aAssignment = mMamaBearUtil.getAlertAssignmentVal("DRIVING");
		// Everything except digits and dots is stripped, so a stored "65 mph" gives 65. A limit
		// with no digits left throws and ends the evaluation of this fix.
		double aSpeedLimit = Double.parseDouble(aAssignment.optString("speedLimit", "65").replaceAll("[^0-9.]", ""));
		// A missing or unparseable speed counts as 0, so it never raises an alert.
		double aMph = parse(theLocation.getSpeed()) * LocationConfigKey.METERS_PER_SECOND_TO_MILES_PER_HOUR;
		// An alertStatus other than 1 turns the alert off, and a missing status counts as on. A
		// speed equal to the limit does not alert.
		if (aAssignment.optInt("alertStatus", 1) != 1 || aMph <= aSpeedLimit)
		{
			return;
		}
		JSONObject aState = mMamaBearUtil.getAlertsVal("DRIVING");
		// The driving key holds the time of the last alert. It is written only when an alert
		// fires, so the interval counts from the last alert, not from the last fast fix.
		if (isDue(aState, "driving", theNow, theInterval))
		{
			String aName = mMamaBearUtil.getCubUserName();
			theAlerts.put(alert(UserAlert.AlertType.DRIVING, aAssignment.optInt("userAlertAssignmentId"), theLocation, "",
					message(UserAlert.AlertType.DRIVING, aName + " is driving at " + Math.round(aMph) + " MPH (limit " + Math.round(aSpeedLimit) + " MPH)")));
			aState.put("driving", theNow);
			mMamaBearUtil.setAlertsVal(aState, "DRIVING");
		}
	}

	private void evaluatePlaces(String theType, String theListKey, double theLat, double theLng, Location theLocation,
			String theNow, String theInterval, JSONArray theAlerts) throws JSONException
	{
		JSONArray aPlaces = mMamaBearUtil.getAlertAssignmentVal(theType).optJSONArray(theListKey);
		JSONObject aState = mMamaBearUtil.getAlertsVal(theType);
		String aName = mMamaBearUtil.getCubUserName();
		for (int i = 0; aPlaces != null && i < aPlaces.length(); i++)
		{
			JSONObject aPlace = aPlaces.getJSONObject(i);
			if (aPlace.optInt("alertStatus", 1) != 1)
			{
				continue;
			}
			String aId = aPlace.optString("userAlertAssignmentId");
			double aRadius = aPlace.optDouble("geoFenceRadius", LocationConfigKey.SAFE_PLACE_DEFAULT_RADIUS);
			boolean aInside = AlertsUtil.hasUserEnteredArea(theLat, theLng, aPlace.getDouble("lat"), aPlace.getDouble("lng"), aRadius, 0);
			// State is kept per place under its assignment id as text. A place seen for the first
			// time starts as outside with no alert times.
			JSONObject aPlaceState = aState.optJSONObject(aId) == null ? new JSONObject() : aState.getJSONObject(aId);
			boolean aWasInside = aPlaceState.optBoolean("inside", false);
			String aPlaceName = aPlace.optString("name");
			UserAlert.AlertType aAlertType = null;
			String aMessage = null;
			// A restricted place alerts on every fix inside it, limited only by the interval;
			// leaving it raises nothing.
			if (theType.equals("RESTRICTED_PLACE"))
			{
				if (aInside)
				{
					aAlertType = UserAlert.AlertType.RESTRICTED_PLACE;
					aMessage = aName + " is at the restricted place " + aPlaceName;
				}
			}
			else if (aInside && !aWasInside && aPlace.optInt("isArrivalAlert", 1) == 1)
			{
				// A safe place alerts only on a change. For example, a fix inside after one
				// outside, with arrival alerts on, raises an arrival; a second fix inside raises
				// nothing because inside is already stored.
				aAlertType = UserAlert.AlertType.SAFE_PLACE;
				aMessage = aName + " arrived at " + aPlaceName;
			}
			else if (!aInside && aWasInside && aPlace.optInt("isDepartureAlert", 1) == 1)
			{
				aAlertType = UserAlert.AlertType.SAFE_PLACE;
				aMessage = aName + " left " + aPlaceName;
			}
			// Arrival and departure are throttled under separate keys, so a departure soon after
			// an arrival is not held back by the arrival's time.
			String aKey = aInside ? "alerted" : "departed";
			if (aAlertType != null && isDue(aPlaceState, aKey, theNow, theInterval))
			{
				theAlerts.put(alert(aAlertType, aPlace.optInt("userAlertAssignmentId"), theLocation, aPlace.optString("address"),
						message(aAlertType, aMessage)));
				aPlaceState.put(aKey, theNow);
			}
			// inside is stored even when the interval held the alert back, so a held-back change
			// is not raised on a later fix.
			aPlaceState.put("inside", aInside);
			aState.put(aId, aPlaceState);
		}
		// Written once per type, after every place has been seen. A place missing lat or lng
		// throws before this point and leaves this type's state unsaved.
		mMamaBearUtil.setAlertsVal(aState, theType);
	}

	/** True when no alert of this kind was raised yet, or the last one is over the interval ago. */
	private boolean isDue(JSONObject theState, String theKey, String theNow, String theInterval)
	{
		String aLast = theState.optString(theKey, "");
		// An empty last time means the alert never fired, so it is always due.
		return aLast.length() == 0 || mMamaBearUtil.isValidAlerts(theNow, aLast, theInterval);
	}

	private String message(UserAlert.AlertType theType, String theDefault)
	{
		String aTemplate = mMamaBearUtil.getAlertMessageTemplate(String.valueOf(theType.getValue()), theType.name());
		// A stored template for this alert type, looked up by type value and name, replaces the
		// built text, with NAME replaced by the cub's name. An empty template keeps the default
		// message.
		return aTemplate.length() == 0 ? theDefault : aTemplate.replace("NAME", mMamaBearUtil.getCubUserName());
	}

	private JSONObject alert(UserAlert.AlertType theType, int theAssignmentId, Location theLocation, String theAddress, String theMessage)
			throws JSONException
	{
		JSONObject aAlert = new JSONObject();
		aAlert.put("lat", theLocation.getLat());
		aAlert.put("lng", theLocation.getLng());
		// Without an address, as for driving alerts, the coordinates are written as the address
		// text.
		aAlert.put("address", theAddress.length() > 0 ? theAddress : "lat: " + theLocation.getLat() + ", lng: " + theLocation.getLng());
		// The fix's own time is used here, not the evaluation time used for throttling.
		aAlert.put("time", theLocation.getDateTime());
		aAlert.put("type", theType.name());
		aAlert.put("processed", 0);
		aAlert.put("userId", mMamaBearUtil.getCubUserId());
		aAlert.put("alertTypeId", theType.getValue());
		aAlert.put("userAlertAssignmentId", theAssignmentId);
		aAlert.put("userName", mMamaBearUtil.getCubUserName());
		aAlert.put("msg", theMessage);
		return aAlert;
	}

	private static double parse(String theNumber)
	{
		try
		{
			// Any failure, a null input included, gives 0.
			return Double.parseDouble(theNumber);
		}
		catch (Exception e)
		{
			return 0;
		}
	}
}
