/*
 * Wraps each web-service call of the app. A public method builds the request data and passes it to
 * post, get, delete or send. These create a fresh MbHttp through http, run it, and turn the reply
 * text into a JSONObject through parse. The method then reads the fields it needs, often checking
 * status through requireSuccess. Requests go to the coordinate server only where the call passes
 * true. The only state shared between calls is the connection timeout and the Context, which also
 * gives access to the stored user id.
 */
package com.mimevo.mamabear.Networking;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mimevo.mamabear.Networking.Types.AlertDefinition;
import com.mimevo.mamabear.Networking.Types.CheckIn;
import com.mimevo.mamabear.Networking.Types.FacebookCredentialsResponse;
import com.mimevo.mamabear.Networking.Types.InstagramCredentialsResponse;
import com.mimevo.mamabear.Networking.Types.LikedPhoto;
import com.mimevo.mamabear.Networking.Types.LocationDetails;
import com.mimevo.mamabear.Networking.Types.ProductInfo;
import com.mimevo.mamabear.Networking.Types.ProductsStatus;
import com.mimevo.mamabear.Networking.Types.SocialFriend;
import com.mimevo.mamabear.Networking.Types.TwitterCredentialsResponse;
import com.mimevo.mamabear.Networking.Types.UserAlert;
import com.mimevo.mamabear.Networking.Types.UserHistoryStopDetails;
import com.mimevo.mamabear.Networking.Types.UserHistoryStops;
import com.mimevo.mamabear.Networking.Types.ValidateEmailAndPhoneResponse;
import com.mimevo.mamabear.dto.Location;
import com.mimevo.mamabear.util.AlertsUtil;
import com.mimevo.mamabear.util.DateUtil;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.key.LocationConfigKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The app's calls to its web service and coordinate server, made through MbHttp. Every network or
 * reply failure comes out as MamaBearServicesError, except in the yes/no checks, which answer false.
 */
public class MbServices
{
	/**
	 * A reply counts as successful only when its status field holds exactly this text. A missing
	 * status reads as "" through optString and fails.
	 */
	private static final String STATUS = "status";
	private static final String SUCCESS = "success";

	private final Context mContext;
	/**
	 * Copied into each MbHttp when http creates it, so a change affects only requests made after
	 * it. getKidsAlerts ignores it and uses its own timeouts.
	 */
	private int mConnectionTimeout = 0;

	public MbServices(Context aContext)
	{
		mContext = aContext;
	}

	/**
	 * The single checked error callers see. Network, HTTP and JSON failures are all reduced to
	 * their message text, without the cause.
	 */
	public static class MamaBearServicesError extends Exception
	{
		public MamaBearServicesError(String message)
		{
			super(message);
		}
	}

	public void setConnectionTimeout(int aTimeoutInMilliSeconds)
	{
		mConnectionTimeout = aTimeoutInMilliSeconds;
	}

	// ---------------------------------------------------------------- locations

	public void sendLocationUpdate(String aPhone, String aEsn, Location aLocation) throws MamaBearServicesError
	{
		try
		{
			// Location values are put as they come. JSONObject.put drops a key whose value is
			// null, unlike object, which keeps it as JSON null.
			JSONObject aFix = new JSONObject();
			aFix.put("lat", aLocation.getLat());
			aFix.put("lng", aLocation.getLng());
			aFix.put("time", aLocation.getDateTime());
			aFix.put("confidence", aLocation.getAccuracy());
			aFix.put("speed", aLocation.getSpeed());
			aFix.put("distance", aLocation.getDistance());
			aFix.put("timeInView", aLocation.getTimeInView());
			aFix.put("stops", aLocation.getStops());
			JSONObject aRequest = new JSONObject();
			aRequest.put("phone", aPhone);
			aRequest.put("esn", aEsn);
			// The server takes a list, so the single fix is wrapped in a one-element array.
			aRequest.put("locations", new JSONArray().put(aFix));
			// Sent to the coordinate server on the same path that getLocations reads with GET. The
			// reply is not examined, so only network or parse failures are reported.
			post(MbHttp.GET_AND_SEND_LOCATIONS, aRequest, true);
		}
		catch (JSONException e)
		{
			throw new MamaBearServicesError(e.getMessage());
		}
	}

	/** The latest fix of each family member. */
	public ArrayList<LocationDetails> getLocations() throws MamaBearServicesError
	{
		// Unlike most readers here, a reply without a locations array is an error rather than an
		// empty list, since getJSONArray throws.
		JSONObject aReply = get(MbHttp.GET_AND_SEND_LOCATIONS, true);
		ArrayList<LocationDetails> aList = new ArrayList<LocationDetails>();
		try
		{
			JSONArray aLocations = aReply.getJSONArray("locations");
			for (int i = 0; i < aLocations.length(); i++)
			{
				JSONObject aJson = aLocations.getJSONObject(i);
				LocationDetails aDetails = new LocationDetails();
				// phoneNumber, lat, lng and timeEpoc are required. One entry missing any of them
				// fails the whole call, and no partial list is returned.
				aDetails.phoneNumber = aJson.getString("phoneNumber");
				aDetails.esn = aJson.optString("esn");
				aDetails.latitude = aJson.getDouble("lat");
				aDetails.longitude = aJson.getDouble("lng");
				// The cast truncates toward zero, so a confidence of 12.9 becomes 12. A missing
				// value becomes 0.
				aDetails.accuracy = (int) aJson.optDouble("confidence", 0);
				aDetails.speed = (int) aJson.optDouble("speed", 0);
				aDetails.distance = (int) aJson.optDouble("distance", 0);
				aDetails.stops = aJson.optInt("stops");
				aDetails.timeInView = aJson.optDouble("timeInView", 0);
				// timeEpoc is treated as milliseconds, since Date takes milliseconds since the
				// epoch.
				aDetails.timeEpoc = aJson.getLong("timeEpoc");
				aDetails.time = new Date(aDetails.timeEpoc);
				aDetails.timeString = DateUtil.getFormattedDateString(aDetails.time, DateUtil.YYYY_MM_DD_HH_MM_SS);
				aList.add(aDetails);
			}
		}
		catch (JSONException e)
		{
			throw new MamaBearServicesError(e.getMessage());
		}
		return aList;
	}

	/** A child's stops for today and each of the six days before. */
	public UserHistoryStops getUserHistoryStops(int aUserId) throws MamaBearServicesError
	{
		JSONObject aReply = get(MbHttp.GET_USER_HISTORY_STOPS, false, "userId", String.valueOf(aUserId));
		UserHistoryStops aStops = new UserHistoryStops();
		// aBuckets and aKeys are parallel by index: index 0 pairs the today list with the today
		// key, through index 6 for six days ago. The lists must already exist in UserHistoryStops,
		// since stops are added to them rather than assigned.
		ArrayList<?>[] aBuckets = {aStops.today, aStops.oneDayAgo, aStops.twoDaysAgo, aStops.threeDaysAgo,
				aStops.fourDaysAgo, aStops.fiveDaysAgo, aStops.sixDaysAgo};
		String[] aKeys = {"today", "oneDayAgo", "twoDaysAgo", "threeDaysAgo", "fourDaysAgo", "fiveDaysAgo", "sixDaysAgo"};
		try
		{
			for (int day = 0; day < aKeys.length; day++)
			{
				// The array holds wildcard lists, so each one is cast back. All seven hold
				// UserHistoryStopDetails.
				@SuppressWarnings("unchecked")
				ArrayList<UserHistoryStopDetails> aBucket = (ArrayList<UserHistoryStopDetails>) aBuckets[day];
				// A day missing from the reply leaves its list empty instead of failing the call.
				JSONArray aDay = aReply.optJSONArray(aKeys[day]);
				for (int i = 0; aDay != null && i < aDay.length(); i++)
				{
					JSONObject aJson = aDay.getJSONObject(i);
					UserHistoryStopDetails aStop = new UserHistoryStopDetails();
					aStop.address = aJson.optString("address");
					aStop.latitude = aJson.getDouble("lat");
					aStop.longitude = aJson.getDouble("lng");
					aStop.visitedDuration = aJson.optString("visitedDuration");
					aStop.timeInView = aJson.optString("timeInView");
					// A missing timeEpoc becomes 0, which makes epoch zero the stop time.
					aStop.epochTime = aJson.optLong("timeEpoc");
					aStop.timeDate = new Date(aStop.epochTime);
					aStop.timeString = DateUtil.getFormattedDateString(aStop.timeDate, DateUtil.YYYY_MM_DD_HH_MM_SS);
					aBucket.add(aStop);
				}
			}
		}
		catch (JSONException e)
		{
			throw new MamaBearServicesError(e.getMessage());
		}
		return aStops;
	}

	/** 10 no provider, 11 GPS, 12 network, 13 both. */
	public void sendLocationPermissions(int aPermissionCode) throws MamaBearServicesError
	{
		// userId comes from the stored preferences through currentUserId, so it is sent as text.
		// It is "" until an id is stored.
		post(MbHttp.SEND_LOCATION_PERMISSIONS, object("userId", currentUserId(), "locationPermission", aPermissionCode), false);
	}

	// ---------------------------------------------------------------- accounts

	/** The user's picture, or null when there is none. Sent with the given credentials. */
	public Bitmap getAvatar(int aUserId, String aUsername, String aPassword) throws MamaBearServicesError
	{
		// Built by hand instead of through get because the reply is an image stream, not JSON, and
		// this call carries its own credentials.
		MbHttp aHttp = http(MbHttp.GET_AVATAR, false);
		aHttp.setAuthenticationUsername(aUsername);
		aHttp.setAuthenticationPassword(aPassword);
		aHttp.addQueryStringParameter("userId", String.valueOf(aUserId));
		try
		{
			InputStream aStream = aHttp.httpGetStream();
			// BitmapFactory answers null when the bytes are not a decodable image, so an empty or
			// non-image reply yields null rather than an error.
			Bitmap aBitmap = BitmapFactory.decodeStream(aStream);
			aStream.close();
			return aBitmap;
		}
		catch (MbHttp.MamaBearNetworkError | IOException e)
		{
			throw new MamaBearServicesError(e.getMessage());
		}
	}

	/**
	 * A refusal is not thrown. It comes back as successful false with the server's message, so
	 * only transport or parse failures throw.
	 */
	public ValidateEmailAndPhoneResponse verifyEmailAndPhone(String aEmail, String aPhone) throws MamaBearServicesError
	{
		JSONObject aReply = post(MbHttp.VERIFY_EMAIL_AND_PHONE, object("emailId", aEmail, "phone", aPhone), false);
		ValidateEmailAndPhoneResponse aResponse = new ValidateEmailAndPhoneResponse();
		aResponse.successful = SUCCESS.equals(aReply.optString(STATUS));
		aResponse.message = aReply.optString("message");
		return aResponse;
	}

	/**
	 * Answers false when the server refuses; network and parse failures still throw.
	 */
	public boolean createAccount(String aName, String aEmail, String aPhone, String aPassword) throws MamaBearServicesError
	{
		JSONObject aReply = post(MbHttp.CREATE_ACCOUNT,
				object("userName", aName, "emailId", aEmail, "phone", aPhone, "password", aPassword), false);
		return SUCCESS.equals(aReply.optString(STATUS));
	}

	/** Creates (cubUserId 0) or updates a child; answers the child's user id. */
	public int updateChild(int aCubUserId, String aMamaUserId, String aName, String aPhone, String aEmail,
			String aMamaPassword, String aDob, String aColor, byte[] aPng) throws MamaBearServicesError
	{
		// Sent as a multipart form rather than JSON, so the avatar bytes can travel as a file
		// part. Every other value is sent as text.
		MbHttp aHttp = http(MbHttp.UPDATE_CHILD, false);
		aHttp.addHttpPostPart("cubUserId", String.valueOf(aCubUserId));
		aHttp.addHttpPostPart("mamaUserId", String.valueOf(aMamaUserId));
		aHttp.addHttpPostPart("cubName", aName);
		aHttp.addHttpPostPart("cubPhoneNumber", aPhone);
		// A null email goes out as an empty part. The other text values are passed as given.
		aHttp.addHttpPostPart("cubEmailId", aEmail == null ? "" : aEmail);
		aHttp.addHttpPostPart("password", aMamaPassword);
		aHttp.addHttpPostPart("dob", aDob);
		aHttp.addHttpPostPart("cubColor", aColor);
		if (aPng != null)
		{
			// The avatar part is left out when no image is given.
			aHttp.addHttpPostPart("avatar", aPng, "avatar.png");
		}
		// userIdOf throws unless status is success, and answers 0 when the reply has no userId.
		return userIdOf(send(aHttp, "POST"));
	}

	/** Creates (userId 0) or updates a guardian or the parent herself; answers the user id. */
	public int updateGuardian(int aUserId, String aName, String aPhone, String aEmail, String aPassword,
			boolean aIsMama, boolean aTrackingEnabled, byte[] aPng) throws MamaBearServicesError
	{
		MbHttp aHttp = http(MbHttp.UPDATE_GUARDIAN, false);
		aHttp.addHttpPostPart("guardianUserId", String.valueOf(aUserId));
		aHttp.addHttpPostPart("guardianName", aName);
		aHttp.addHttpPostPart("guardianPhoneNumber", aPhone);
		aHttp.addHttpPostPart("guardianEmailId", aEmail == null ? "" : aEmail);
		aHttp.addHttpPostPart("password", aPassword == null ? "" : aPassword);
		// Booleans travel as the text true or false.
		aHttp.addHttpPostPart("isMama", String.valueOf(aIsMama));
		aHttp.addHttpPostPart("trackingEnabled", String.valueOf(aTrackingEnabled));
		if (aPng != null)
		{
			aHttp.addHttpPostPart("avatar", aPng, "avatar.png");
		}
		return userIdOf(send(aHttp, "POST"));
	}

	// ---------------------------------------------------------------- alert assignments

	public JSONObject getUserAlertAssignments(int aCubUserId) throws MamaBearServicesError
	{
		// Returns the raw reply; callers read the assignment fields themselves.
		return post(MbHttp.GET_USER_ALERT_ASSIGNMENTS, object("cubUserId", aCubUserId), false);
	}

	/** The child's places of one type; empty when none is assigned. */
	public ArrayList<AlertDefinition> getAlertDefinitions(int aCubUserId, String aType, String aListKey) throws MamaBearServicesError
	{
		JSONObject aReply = post(MbHttp.GET_ALERT_DEFINITIONS, object("cubUserId", aCubUserId, "type", aType), false);
		ArrayList<AlertDefinition> aList = new ArrayList<AlertDefinition>();
		// Only an explicit failure status throws. Any other status, including none, goes on to
		// read the list.
		if ("failure".equals(aReply.optString(STATUS)))
		{
			throw new MamaBearServicesError("Failed to read the " + aType + " alerts");
		}
		// aListKey picks which array of the reply holds the places. A missing array gives an empty
		// list.
		JSONArray aItems = aReply.optJSONArray(aListKey);
		try
		{
			for (int i = 0; aItems != null && i < aItems.length(); i++)
			{
				JSONObject aJson = aItems.getJSONObject(i);
				AlertDefinition aDefinition = new AlertDefinition();
				// userAlertAssignmentId, lat and lng are required. One entry without them fails
				// the whole call.
				aDefinition.id = aJson.getInt("userAlertAssignmentId");
				aDefinition.name = aJson.optString("name");
				aDefinition.address = aJson.optString("address");
				aDefinition.latitude = aJson.getDouble("lat");
				aDefinition.longitude = aJson.getDouble("lng");
				// A place without its own radius takes SAFE_PLACE_DEFAULT_RADIUS, the same default
				// AlertProcessor uses when it checks a fix.
				aDefinition.geoFenceRadius = aJson.optDouble("geoFenceRadius", LocationConfigKey.SAFE_PLACE_DEFAULT_RADIUS);
				aDefinition.alertOnArrival = aJson.optInt("isArrivalAlert");
				aDefinition.alertOnDeparture = aJson.optInt("isDepartureAlert");
				aDefinition.alertStatus = aJson.optInt("alertStatus");
				aList.add(aDefinition);
			}
		}
		catch (JSONException e)
		{
			throw new MamaBearServicesError(e.getMessage());
		}
		return aList;
	}

	/** Saves a place for the child; id 0 creates it. */
	public void updateUserAlertAssignments(int aCubUserId, String aType, AlertDefinition aDefinition) throws MamaBearServicesError
	{
		// A null name or address is sent as JSON null by object rather than left out.
		JSONObject aReply = post(MbHttp.UPDATE_ALERT_DEFINITION, object("type", aType, "cubUserId", aCubUserId,
				"userAlertAssignmentId", aDefinition.id, "name", aDefinition.name, "address", aDefinition.address,
				"lat", aDefinition.latitude, "lng", aDefinition.longitude, "geoFenceRadius", aDefinition.geoFenceRadius,
				"isArrivalAlert", aDefinition.alertOnArrival, "isDepartureAlert", aDefinition.alertOnDeparture,
				"alertStatus", aDefinition.alertStatus), false);
		requireSuccess(aReply);
	}

	public void deleteAlertDefinition(int aCubUserId, int aUserAlertAssignmentId) throws MamaBearServicesError
	{
		requireSuccess(post(MbHttp.DELETE_ALERT_DEFINITION,
				object("cubUserId", aCubUserId, "userAlertAssignmentId", aUserAlertAssignmentId), false));
	}

	public boolean hasSafePlaces(int aUserId)
	{
		// yes answers false on any error as well as on a negative answer, so false does not tell
		// the two apart.
		return yes(MbHttp.HAS_SAFE_PLACES, aUserId);
	}

	public boolean hasDrivingAlerts(int aUserId)
	{
		return yes(MbHttp.HAS_DRIVING_ALERTS, aUserId);
	}

	// ---------------------------------------------------------------- alerts and check-ins

	/** The feed of the given users; an empty array means the whole family. */
	public ArrayList<UserAlert> getAlerts(long[] aUserIds) throws MamaBearServicesError
	{
		// The array holds name and value in turn. Ids 7 and 9 give userId, 7, userId, 9, so the
		// parameter repeats once per id. An empty array adds no parameters.
		String[] aNamesAndValues = new String[aUserIds.length * 2];
		for (int i = 0; i < aUserIds.length; i++)
		{
			aNamesAndValues[2 * i] = "userId";
			aNamesAndValues[2 * i + 1] = String.valueOf(aUserIds[i]);
		}
		return parseAlerts(get(MbHttp.GET_ALERT_NOTIFICATIONS, true, aNamesAndValues));
	}

	/** The child's family feed, read from the given server with the given Authorization header. */
	public ArrayList<UserAlert> getKidsAlerts(String aServerUrl, String aAuthorization) throws MamaBearServicesError
	{
		try
		{
			// Uses HttpURLConnection directly instead of MbHttp, because the server address and
			// Authorization header come from the caller. The URL is the plain concatenation of
			// that address and the service path.
			HttpURLConnection aConnection = (HttpURLConnection)
					new URL(aServerUrl + MbHttp.GET_ALERT_NOTIFICATIONS).openConnection();
			// These timeouts replace mConnectionTimeout for this call.
			aConnection.setConnectTimeout(MamaBearUtil.CONNECTION_TIME_OUT);
			aConnection.setReadTimeout(MamaBearUtil.READ_TIME_OUT);
			aConnection.setRequestProperty("Authorization", aAuthorization);
			// getResponseCode sends the request and waits for the status. Only 200 and 202 are
			// accepted, so any other code, including other 2xx codes, throws.
			int aCode = aConnection.getResponseCode();
			if (aCode != 200 && aCode != 202)
			{
				throw new MamaBearServicesError("HTTP GET failed, Status Code = " + aCode);
			}
			// The body goes through the same parse as MbHttp replies, so a blank body yields an
			// empty list.
			String aBody = MbHttp.getStringFromInputStream(aConnection.getInputStream());
			aConnection.disconnect();
			return parseAlerts(parse(aBody));
		}
		catch (IOException e)
		{
			// Covers connection, read and malformed URL failures, since MalformedURLException is
			// an IOException.
			throw new MamaBearServicesError(e.getMessage());
		}
	}

	public void sendCheckIn(CheckIn aCheckIn) throws MamaBearServicesError
	{
		// A null date is sent as the current time. The text ends with a zone name because
		// SimpleDateFormat formats in the device's default zone. Null fields go out as JSON null
		// through object.
		post(MbHttp.SEND_CHECK_IN, object("userId", aCheckIn.userId, "alertTypeId", aCheckIn.alertTypeId,
				"userAlertAssignmentId", aCheckIn.userAlertAssignmentId, "lat", aCheckIn.latitude, "lng", aCheckIn.longitude,
				"time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.US).format(aCheckIn.date == null ? new Date() : aCheckIn.date),
				"emoji", aCheckIn.emoji, "type", aCheckIn.type, "msg", aCheckIn.message, "userName", aCheckIn.username,
				"media", aCheckIn.mediaUrls), true);
	}

	public boolean sendCheckInRequest(String aMamaUserId, int aCubUserId) throws MamaBearServicesError
	{
		// False means the server refused; network and parse failures still throw.
		return SUCCESS.equals(post(MbHttp.REQUEST_CHECK_IN, object("mamaUserId", aMamaUserId, "cubUserId", aCubUserId), false).optString(STATUS));
	}

	// ---------------------------------------------------------------- social

	public FacebookCredentialsResponse getFacebookCredentials(int aUserId) throws MamaBearServicesError
	{
		return credentials(MbHttp.FACEBOOK_VALIDATE_CREDENTIALS, aUserId, FacebookCredentialsResponse.class);
	}

	public TwitterCredentialsResponse getTwitterCredentials(int aUserId) throws MamaBearServicesError
	{
		return credentials(MbHttp.TWITTER_VALIDATE_CREDENTIALS, aUserId, TwitterCredentialsResponse.class);
	}

	public InstagramCredentialsResponse getInstagramCredentials(int aUserId) throws MamaBearServicesError
	{
		return credentials(MbHttp.INSTAGRAM_VALIDATE_CREDENTIALS, aUserId, InstagramCredentialsResponse.class);
	}

	/**
	 * A child's stored credentials for one network: each String field of the response type
	 * (userId, accessToken, accessSecret, status) is read from the reply field of its name.
	 */
	private <T> T credentials(String aService, int aUserId, Class<T> aType) throws MamaBearServicesError
	{
		JSONObject aReply = get(aService, false, "userId", String.valueOf(aUserId));
		try
		{
			// newInstance needs a public no-argument constructor. getFields lists only public
			// fields, inherited ones included, so renaming a field changes the reply key it is
			// filled from.
			T aResponse = aType.newInstance();
			for (Field aField : aType.getFields())
			{
				if (aField.getType() == String.class)
				{
					aField.set(aResponse, aReply.optString(aField.getName()));
				}
			}
			// Every response type must have a public boolean field named successful. Without it,
			// getField throws and the call fails as MamaBearServicesError.
			aType.getField("successful").setBoolean(aResponse, SUCCESS.equals(aReply.optString(STATUS)));
			return aResponse;
		}
		catch (ReflectiveOperationException e)
		{
			// Covers a missing constructor or field and any access failure. None of them reaches
			// the caller in its own type.
			throw new MamaBearServicesError(e.getMessage());
		}
	}

	/** Stores a child's social credentials; service is one of the *_UPDATE_CREDENTIALS paths. */
	public void updateSocialCredentials(String aService, int aUserId, String aAccessToken, String aAccessSecret) throws MamaBearServicesError
	{
		// A null token or secret goes out as JSON null.
		requireSuccess(post(aService, object("userId", aUserId, "accessToken", aAccessToken, "accessSecret", aAccessSecret), false));
	}

	/** Removes a child's social credentials; service is one of the *_DELETE_CREDENTIALS paths. */
	public void deleteSocialCredentials(String aService, int aUserId) throws MamaBearServicesError
	{
		requireSuccess(post(aService, object("userId", aUserId), false));
	}

	public boolean isTumblrValidated(int aUserId)
	{
		try
		{
			// A network error, an unreadable reply or a missing validated field all answer false.
			return get(MbHttp.TUMBLR, false, "userId", String.valueOf(aUserId)).optBoolean("validated");
		}
		catch (MamaBearServicesError e)
		{
			return false;
		}
	}

	public void updateTumblrCredentials(int aUserId, String aUsername, String aToken, String aSecret) throws MamaBearServicesError
	{
		// The same path serves reading with GET, saving with POST and removal with DELETE, so the
		// HTTP method chooses the action.
		requireSuccess(post(MbHttp.TUMBLR, object("userId", aUserId, "username", aUsername, "accessToken", aToken, "accessSecret", aSecret), false));
	}

	public void deleteTumblrCredentials(int aUserId) throws MamaBearServicesError
	{
		delete(MbHttp.TUMBLR, aUserId);
	}

	/** Signs in to TeamSnap; answers the TeamSnap token. */
	public String authenticateWithTeamsnap(String aUsername, String aPassword) throws MamaBearServicesError
	{
		// The sign-in path is the credentials path with /authenticate appended.
		JSONObject aReply = post(MbHttp.TEAMSNAP + "/authenticate", object("username", aUsername, "password", aPassword), false);
		String aToken = aReply.optString("token");
		// Both a success status and a non-empty token are required. A success reply without a
		// token still throws.
		if (!SUCCESS.equals(aReply.optString(STATUS)) || aToken.length() == 0)
		{
			throw new MamaBearServicesError("TeamSnap authentication failed");
		}
		return aToken;
	}

	public void updateTeamsnapCredentials(int aUserId, String aUsername, String aToken) throws MamaBearServicesError
	{
		requireSuccess(post(MbHttp.TEAMSNAP, object("userId", aUserId, "username", aUsername, "token", aToken), false));
	}

	public void deleteTeamsnapCredentials(int aUserId) throws MamaBearServicesError
	{
		delete(MbHttp.TEAMSNAP, aUserId);
	}

	public boolean isTeamsnapValidated(int aUserId)
	{
		try
		{
			// Answers false on any failure, as isTumblrValidated does.
			return get(MbHttp.TEAMSNAP, false, "userId", String.valueOf(aUserId)).optBoolean("validated");
		}
		catch (MamaBearServicesError e)
		{
			return false;
		}
	}

	// ---------------------------------------------------------------- products

	/** What the server holds of the user's purchases; paidThroughEpoch is 0 when nothing is paid. */
	public ProductsStatus getMyOwnedProducts(ArrayList<ProductInfo> aOwned) throws MamaBearServicesError
	{
		JSONArray aOwnedJson = new JSONArray();
		try
		{
			// A null list sends an empty products array.
			for (int i = 0; aOwned != null && i < aOwned.size(); i++)
			{
				aOwnedJson.put(new JSONObject().put("productId", aOwned.get(i).productId).put("purchaseToken", aOwned.get(i).purchaseToken));
			}
		}
		catch (JSONException e)
		{
			throw new MamaBearServicesError(e.getMessage());
		}
		// products is a JSONArray, which object stores unchanged as a nested array.
		JSONObject aReply = post(MbHttp.GET_PRODUCTS_STATUS, object("userId", currentUserId(), "products", aOwnedJson), false);
		ProductsStatus aStatus = new ProductsStatus();
		JSONArray aProducts = aReply.optJSONArray("products");
		for (int i = 0; aProducts != null && i < aProducts.length(); i++)
		{
			ProductInfo aInfo = new ProductInfo();
			aInfo.productId = aProducts.optJSONObject(i).optString("productId");
			aInfo.purchaseToken = aProducts.optJSONObject(i).optString("purchaseToken");
			aStatus.products.add(aInfo);
		}
		// Without paidThroughEpoch, both the epoch and the date describe epoch zero.
		aStatus.paidThroughEpoch = aReply.optLong("paidThroughEpoch", 0);
		aStatus.paidThroughDate = new Date(aStatus.paidThroughEpoch);
		return aStatus;
	}

	/** Reports a purchase the store has made, before it is consumed; the server grants its term. */
	public void validatePurchase(String aProductId, String aPurchaseToken, String aOrderId) throws MamaBearServicesError
	{
		// The order id travels with the product and token. A refusal throws with the server's
		// message.
		requireSuccess(post(MbHttp.VALIDATE_PURCHASE, object("userId", currentUserId(), "productId", aProductId,
				"purchaseToken", aPurchaseToken, "orderId", aOrderId), false));
	}

	// ---------------------------------------------------------------- helpers

	private MbHttp http(String aService, boolean aCoordinateServer)
	{
		// A new MbHttp is made for each request, so no parameters, body or reply carry over
		// between calls.
		MbHttp aHttp = new MbHttp(mContext);
		aHttp.setConnectionTimeout(mConnectionTimeout);
		aHttp.setServiceName(aService);
		if (aCoordinateServer)
		{
			aHttp.setUseCoordindateServer();
		}
		return aHttp;
	}

	private JSONObject post(String aService, JSONObject aJson, boolean aCoordinateServer) throws MamaBearServicesError
	{
		MbHttp aHttp = http(aService, aCoordinateServer);
		aHttp.setJsonData(aJson);
		return send(aHttp, "POST");
	}

	/** Sends the request by the given method (GET, POST or DELETE) and reads the JSON reply. */
	private JSONObject send(MbHttp aHttp, String aMethod) throws MamaBearServicesError
	{
		try
		{
			// Any method other than GET or DELETE falls through to POST.
			if ("GET".equals(aMethod))
			{
				aHttp.httpGet();
			}
			else if ("DELETE".equals(aMethod))
			{
				aHttp.httpDelete();
			}
			else
			{
				aHttp.httpPost();
			}
		}
		catch (MbHttp.MamaBearNetworkError e)
		{
			throw new MamaBearServicesError(e.getMessage());
		}
		// Parsing happens only after the request succeeds, so a network failure never reaches
		// parse.
		return parse(aHttp.getResponse());
	}

	private JSONObject get(String aService, boolean aCoordinateServer, String... aNamesAndValues) throws MamaBearServicesError
	{
		MbHttp aHttp = http(aService, aCoordinateServer);
		// Names and values alternate, and a trailing name without a value is dropped: a, 1, b adds
		// only a=1.
		for (int i = 0; i + 1 < aNamesAndValues.length; i += 2)
		{
			aHttp.addQueryStringParameter(aNamesAndValues[i], aNamesAndValues[i + 1]);
		}
		return send(aHttp, "GET");
	}

	private void delete(String aService, int aUserId) throws MamaBearServicesError
	{
		MbHttp aHttp = http(aService, false);
		// The id goes in the query string, since this request has no body.
		aHttp.addQueryStringParameter("userId", String.valueOf(aUserId));
		requireSuccess(send(aHttp, "DELETE"));
	}

	private boolean yes(String aService, int aUserId)
	{
		try
		{
			// A missing result reads as false through optBoolean.
			return post(aService, object("cubUserId", aUserId), false).optBoolean("result");
		}
		catch (MamaBearServicesError e)
		{
			return false;
		}
	}

	private static JSONObject object(Object... aNamesAndValues) throws MamaBearServicesError
	{
		JSONObject aJson = new JSONObject();
		try
		{
			for (int i = 0; i + 1 < aNamesAndValues.length; i += 2)
			{
				// Each name is cast, so names must be Strings. A null value is stored as
				// JSONObject.NULL so the key is still sent, whereas put with null would remove it.
				// put throws JSONException for NaN or infinite numbers, which becomes
				// MamaBearServicesError.
				aJson.put((String) aNamesAndValues[i], aNamesAndValues[i + 1] == null ? JSONObject.NULL : aNamesAndValues[i + 1]);
			}
		}
		catch (JSONException e)
		{
			throw new MamaBearServicesError(e.getMessage());
		}
		return aJson;
	}

	private static JSONObject parse(String aResponse) throws MamaBearServicesError
	{
		try
		{
			// A null or blank reply becomes an empty object, so callers see missing fields instead
			// of an error. requireSuccess then fails with its default message.
			return new JSONObject(aResponse == null || aResponse.trim().length() == 0 ? "{}" : aResponse);
		}
		catch (JSONException e)
		{
			throw new MamaBearServicesError("Unreadable reply: " + e.getMessage());
		}
	}

	private static void requireSuccess(JSONObject aReply) throws MamaBearServicesError
	{
		if (!SUCCESS.equals(aReply.optString(STATUS)))
		{
			// The server's message is used when present; otherwise a fixed text.
			throw new MamaBearServicesError(aReply.optString("message", "The server refused the request"));
		}
	}

	private static int userIdOf(JSONObject aReply) throws MamaBearServicesError
	{
		requireSuccess(aReply);
		// Status is checked before reading, so a refused update never returns an id. A success
		// reply without userId answers 0.
		return aReply.optInt("userId");
	}

	private String currentUserId()
	{
		// Mode 0 is the private mode. mama, which is also the default when no role is stored,
		// reads mamaUserId. Any other role reads cubUserId, and a missing id gives "".
		SharedPreferences aSettings = mContext.getSharedPreferences("MamaBearPreferences", 0);
		return "mama".equals(aSettings.getString("userRole", "mama"))
				? aSettings.getString("mamaUserId", "") : aSettings.getString("cubUserId", "");
	}

	private ArrayList<UserAlert> parseAlerts(JSONObject aReply) throws MamaBearServicesError
	{
		ArrayList<UserAlert> aAlerts = new ArrayList<UserAlert>();
		try
		{
			// A reply with no alerts array gives an empty list.
			JSONArray aItems = aReply.optJSONArray("alerts");
			for (int i = 0; aItems != null && i < aItems.length(); i++)
			{
				JSONObject aJson = aItems.getJSONObject(i);
				UserAlert aAlert = new UserAlert();
				aAlert.alertId = aJson.optInt("alertId");
				// alertTypeId and userId are required, so one malformed alert fails the whole
				// feed.
				aAlert.alertTypeId = aJson.getInt("alertTypeId");
				aAlert.type = UserAlert.AlertType.fromValue(aAlert.alertTypeId);
				aAlert.alertType = aAlert.type.name();
				aAlert.userId = aJson.getInt("userId");
				aAlert.userName = text(aJson, "userName");
				aAlert.epochTime = aJson.optLong("timeEpoc", System.currentTimeMillis());
				aAlert.timeDate = new Date(aAlert.epochTime);
				aAlert.timeString = DateUtil.getFormattedDateString(aAlert.timeDate, DateUtil.YYYY_MM_DD_HH_MM_SS);
				aAlert.timeAgo = DateUtil.convertDateToAge(mContext, aAlert.timeDate);
				aAlert.message = text(aJson, "msg");
				aAlert.description = text(aJson, "description");
				aAlert.customMsg = text(aJson, "customMsg");
				// isNull is checked first because optString on a JSON null answers the text
				// "null". An absent or null emoji becomes Java null.
				aAlert.emoji = aJson.isNull("emoji") ? null : aJson.optString("emoji", null);
				if (aAlert.emoji != null)
				{
					// The check-in kind comes from the emoji. A check-in alert without one is
					// marked NONE, and other alerts keep UserAlert's default.
					aAlert.checkInType = AlertsUtil.getCheckInType(aAlert.emoji);
				}
				else if (aAlert.type == UserAlert.AlertType.CHECK_IN || aAlert.type == UserAlert.AlertType.GUARDIAN_CHECK_IN)
				{
					aAlert.checkInType = UserAlert.CheckIn.NONE;
				}
				aAlert.addressLine1 = text(aJson, "addressLine1");
				aAlert.addressLine2 = text(aJson, "addressLine2");
				aAlert.addressLine3 = text(aJson, "addressLine3");
				// The media URLs stay unset when the alert has no media object.
				JSONObject aMedia = aJson.optJSONObject("media");
				if (aMedia != null)
				{
					aAlert.originalUrl = text(aMedia, "originalUrl");
					aAlert.scaledUrl = text(aMedia, "scaledUrl");
					aAlert.thumbnailUrl = text(aMedia, "thumbnailUrl");
				}
				aAlert.speed = aJson.optInt("speed");
				aAlert.speedLimit = aJson.optInt("speedLimit");
				aAlert.caption = text(aJson, "caption");
				aAlert.mediaId = text(aJson, "mediaId");
				aAlert.photoThumbnailURL = text(aJson, "photoThumbnailURL");
				aAlert.photoLowResolutionURL = text(aJson, "photoLowResolutionURL");
				aAlert.photoHighResolutionURL = text(aJson, "photoHighResolutionURL");
				aAlert.redirectInternalLink = text(aJson, "redirectInternalLink");
				aAlert.redirectExternalLink = text(aJson, "redirectExternalLink");
				aAlert.redirectImageStandardURL = text(aJson, "redirectImageStandardURL");
				aAlert.redirectImageThumbnailURL = text(aJson, "redirectImageThumbnailURL");
				// Both lists are always created, so they are empty rather than null when the reply
				// lacks them.
				aAlert.socialFriends = new ArrayList<SocialFriend>();
				JSONArray aFriends = aJson.optJSONArray("socialFriends");
				for (int f = 0; aFriends != null && f < aFriends.length(); f++)
				{
					JSONObject aFriendJson = aFriends.getJSONObject(f);
					SocialFriend aFriend = new SocialFriend();
					aFriend.avatarUrl = text(aFriendJson, "avatarUrl");
					aFriend.name = text(aFriendJson, "name");
					aFriend.screenName = text(aFriendJson, "screenName");
					aFriend.description = text(aFriendJson, "description");
					aFriend.website = text(aFriendJson, "website");
					aFriend.location = text(aFriendJson, "location");
					aFriend.id = text(aFriendJson, "id");
					aAlert.socialFriends.add(aFriend);
				}
				aAlert.likedPhotos = new ArrayList<LikedPhoto>();
				JSONArray aPhotos = aJson.optJSONArray("likedPhotos");
				for (int p = 0; aPhotos != null && p < aPhotos.length(); p++)
				{
					JSONObject aPhotoJson = aPhotos.getJSONObject(p);
					LikedPhoto aPhoto = new LikedPhoto();
					aPhoto.fullResolutionUrl = text(aPhotoJson, "fullResolutionUrl");
					aPhoto.lowResolutionUrl = text(aPhotoJson, "lowResolutionUrl");
					aPhoto.thumbnailUrl = text(aPhotoJson, "thumbnailUrl");
					aPhoto.mediaId = text(aPhotoJson, "mediaId");
					aPhoto.ownersProfilePhotoUrl = text(aPhotoJson, "ownersProfilePhotoUrl");
					aPhoto.ownersUsername = text(aPhotoJson, "ownersUsername");
					aPhoto.caption = text(aPhotoJson, "caption");
					aPhoto.numberOfLikes = aPhotoJson.optInt("numberOfLikes");
					// A photo without createdDate takes the alert's own time.
					aPhoto.createdDate = new Date(aPhotoJson.optLong("createdDate", aAlert.epochTime));
					aAlert.likedPhotos.add(aPhoto);
				}
				aAlerts.add(aAlert);
			}
		}
		catch (JSONException e)
		{
			throw new MamaBearServicesError(e.getMessage());
		}
		return aAlerts;
	}

	/** The text under the key, "" when it is absent or null. */
	private static String text(JSONObject aJson, String aKey)
	{
		// isNull is true both for an absent key and for JSON null, so neither becomes the text
		// "null".
		return aJson.isNull(aKey) ? "" : aJson.optString(aKey, "");
	}
}
