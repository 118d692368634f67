/*
 * Builds, sends and reads back one HTTP request at a time against the app's web service, using the
 * Apache HttpClient. A caller constructs it with a Context and calls setServiceName. It may add
 * query parameters, then picks a body: JSON via setJsonData, form pairs via
 * setNumberOfFormEntities followed by addHttpPostNameValue, or multipart parts via
 * addHttpPostPart. It then calls httpGet, httpPost or httpDelete and reads getResponse and
 * getHttpReturnCode. All request state builds up in the instance and is never cleared, and
 * credentials come either from the explicit setters or from the "MamaBearPreferences" shared
 * preferences. The static helpers seed or switch the base URLs stored in those preferences.
 */
package com.mimevo.mamabear.Networking;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.UserUtil;
import com.mimevo.mamabear.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class MbHttp
{		
	public static final int SUCCESS = 0;
	public static final int FAILURE = 1;
	
	//WebService Names
	public static final String GET_USER_HISTORY_STOPS = "/userStops";
	public static final String GET_AND_SEND_LOCATIONS = "/locations";
	public static final String SEND_LOCATION_PERMISSIONS = "/users/locationPermission";
	public static final String CREATE_ACCOUNT = "/users/createAccount";
	public static final String UPDATE_GUARDIAN = "/users/manageMama";
	public static final String UPDATE_CHILD = "/users/manageCub";
	public static final String REQUEST_CHECK_IN = "/users/checkInRequest";
	/**
	 * SEND_CHECK_IN and GET_ALERT_NOTIFICATIONS resolve to the same path, so only the request
	 * method the caller invokes tells the two apart.
	 */
	public static final String SEND_CHECK_IN = "/alerts";
	public static final String CONSUME_PRODUCT = "/products/consume";
	public static final String GET_PRODUCTS_STATUS = "/products/status";	
	public static final String VALIDATE_PURCHASE = "/products/validatePurchase";
	public static final String PURCHASE_STATUS = "/users/paymentStatus";	
	public static final String VERIFY_EMAIL_AND_PHONE = "/users/validateEmailAndPhoneNo";	
	public static final String TEAMSNAP = "/social/teamSnap";	
	public static final String TUMBLR = "/social/tumblr";	
	public static final String UPLOAD_MEDIA_FILE = "/media";
	public static final String GET_ALERT_NOTIFICATIONS = "/alerts";	
	public static final String HAS_SAFE_PLACES  = "/userAlertAssignment/hasSafePlaces";
	public static final String HAS_DRIVING_ALERTS = "/userAlertAssignment/hasDrivingAlert";
	public static final String ASK_FOR_RATING = "/users/askedForRating";
	public static final String FACEBOOK_DELETE_CREDENTIALS = "/social/remove-facebook-credentials";
	public static final String FACEBOOK_UPDATE_CREDENTIALS = "/social/update-facebook-credentials";	
	public static final String FACEBOOK_VALIDATE_CREDENTIALS = "/social/validate-facebook-credentials";
	public static final String TWITTER_DELETE_CREDENTIALS = "/social/remove-twitter-credentials";	
	public static final String TWITTER_UPDATE_CREDENTIALS = "/social/update-twitter-credentials";	
	public static final String TWITTER_VALIDATE_CREDENTIALS = "/social/validate-twitter-credentials";
	public static final String INSTAGRAM_DELETE_CREDENTIALS = "/social/remove-instagram-credentials";	
	public static final String INSTAGRAM_UPDATE_CREDENTIALS = "/social/update-instagram-credentials";	
	public static final String INSTAGRAM_VALIDATE_CREDENTIALS = "/social/validate-instagram-credentials";	
	public static final String GET_USER_ALERT_ASSIGNMENTS = "/userAlertAssignment/getUserAlertAssignments";	
	public static final String DELETE_ALERT_DEFINITION = "/userAlertAssignment/deleteAlerts";
	public static final String UPDATE_ALERT_DEFINITION = "/userAlertAssignment/updateAlerts";
	public static final String GET_ALERT_DEFINITIONS = "/userAlertAssignment/getAlerts";
	public static final String GET_AVATAR = "/users/getAvatar";
	public static final String UPDATE_APP_RATING = "/users/updateAppRating";
	
	
	private Context mContext;
	private MamaBearUtil mMamaBearUtil;
	private Uri mUri;
	/**
	 * Zero is HttpClient's "no connection timeout". The value is applied only in httpGetStream,
	 * because httpPost and httpDelete build their client without parameters.
	 */
	private int mConnectionTimeout = 0;
	/**
	 * Holds the capacity given to setNumberOfFormEntities, and it does two jobs. It caps
	 * addHttpPostNameValue, and when greater than zero and no JSON is set, it makes httpPost send
	 * a form-encoded body.
	 */
	private int mMaxArrayListSize = 0;
	private String mMainUrl;
	private String mCoordUrl;
	/**
	 * Appended to the URL in insertion order by getURI and never removed. A reused instance
	 * therefore sends every parameter added so far.
	 */
	private ArrayList<QueryParameter> mQueryStringParameters;
	/**
	 * Chooses mMainUrl or mCoordUrl as the base in getURI. setUseCoordindateServer turns it off
	 * and nothing in the class turns it back on.
	 */
	private boolean mUseMainUrl;
	/**
	 * Stays null until setNumberOfFormEntities is called, so that call must come before any
	 * addHttpPostNameValue.
	 */
	private List<NameValuePair> mHttpPostNameValuePairs;
	/**
	 * Sent by httpPost only when mJsonData is empty and mMaxArrayListSize is zero. If no part was
	 * added, the multipart body is empty.
	 */
	private MultipartEntity mMultipartEntity;
	/**
	 * An empty string means "no JSON body". Any non-empty value takes precedence over form pairs
	 * and multipart parts in httpPost.
	 */
	private String mJsonData = "";
	/**
	 * Overrides the stored login only when both this and mAuthenticationPassword are non-empty.
	 */
	private String mAuthenticationUsername;
	private	String mAuthenticationPassword;
	
	/**
	 * Set from the status line of the last executed request, even when that request then throws
	 * for a non-success status. It stays 0 before any request completes.
	 */
	private int itsHttpReturnCode;
	private String itsServiceName;
	/**
	 * Remains null until a request succeeds and its body has been read. A failed request leaves
	 * the previous response in place.
	 */
	private String itsResponse;
	
	public MbHttp(Context aContext) 
	{
		mContext = aContext;
		mMamaBearUtil = new MamaBearUtil(mContext);
		
		//Get the web service url (production vs development)
		Util u = new Util(mContext);
		// Both base URLs are read once here. Preference changes made later, for example by
		// updateUrlSharedPreferences, do not affect an existing instance.
		mMainUrl = u.getWebServiceUrl();
		
		//Get the coordinate server url
		mCoordUrl = mMamaBearUtil.getCoordinateServerUrl();
		
		mQueryStringParameters = new ArrayList<QueryParameter>();
		mUseMainUrl = true;
		mMultipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		mAuthenticationUsername = "";
		mAuthenticationPassword = "";
	}
	
	public int getHttpReturnCode()
	{
		return itsHttpReturnCode;
	}
	
	//Update URLs User and URL Shared Preferences
	public static void setUrlSharedPreferences(Context aContext)
	{
		// getBundle and getString throw MissingResourceException if the bundle or the "prd_url"
		// key is absent.
		ResourceBundle aMessageResourceFile = ResourceBundle.getBundle("main_ws_url");
		String aProductionUrl = aMessageResourceFile.getString("prd_url");
		
		//Update Users and Urls Shared Pref
		SharedPreferences settings = aContext.getSharedPreferences("MamaBearPreferences", 0);
		String currentWebServiceUrl = settings.getString("webServiceURL", "");
		SharedPreferences.Editor editor = settings.edit();
		String regId = UserUtil.getMobileRegistrationId(aContext);
		editor.putString("mobileRegId", regId);
		if (currentWebServiceUrl.equals(""))
		{
			editor.putString("webServiceURL", aProductionUrl);
			editor.putString("coordinateServerUrl", aProductionUrl);
			editor.putString("biServerUrl", aProductionUrl);
			
		}
		// commit writes synchronously and blocks the calling thread until the preferences are on
		// disk.
		editor.commit();
	}
	
	//Update URLs User and URL Shared Preferences
	public static void updateUrlSharedPreferences(Context aContext, boolean aIsProduction)
	{
		ResourceBundle aMessageResourceFile = ResourceBundle.getBundle("main_ws_url");
		String aProductionUrl = aMessageResourceFile.getString("prd_url");
		String aTestingUrl = aMessageResourceFile.getString("uat_url");

		//Update Users and Urls Shared Pref
		SharedPreferences settings = aContext.getSharedPreferences("MamaBearPreferences", 0);
		SharedPreferences.Editor editor = settings.edit();
		String regId = UserUtil.getMobileRegistrationId(aContext);
		editor.putString("mobileRegId", regId);
		// All three stored URLs are always set to the same value, either the production or the
		// testing entry from the bundle.
		if (aIsProduction)
		{
			editor.putString("webServiceURL", aProductionUrl);
			editor.putString("coordinateServerUrl", aProductionUrl);
			editor.putString("biServerUrl", aProductionUrl);
		}
		else
		{
			editor.putString("webServiceURL", aTestingUrl);
			editor.putString("coordinateServerUrl", aTestingUrl);
			editor.putString("biServerUrl", aTestingUrl);
		}
		editor.commit();
	}
	
	public void setConnectionTimeout(int aTimeoutInMilliSeconds)
	{
		mConnectionTimeout = aTimeoutInMilliSeconds;
	}
	
	public void setUseCoordindateServer()
	{
		mUseMainUrl = false;
	}
	
	/**
	 * Returns true only when an active network exists and reports itself both available and
	 * connected. Each request method calls this first and throws before doing any network I/O when
	 * it is false.
	 */
	public boolean isInternetConnected()
	{
		boolean status = false;
         ConnectivityManager cm =  (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
         NetworkInfo ni = cm.getActiveNetworkInfo();
         if ((ni != null) && (ni.isAvailable()) && (ni.isConnected())) 
          status = true;

         return status;
	}
	
	public void setServiceName(String aServiceName)
	{
		mUri = Uri.parse(aServiceName);
		// The service name is appended verbatim after the base URL in getURI, so it is expected to
		// start with '/' like the path constants above.
		itsServiceName = aServiceName;
	}
	
	public void setNumberOfFormEntities(int aNumberFormEntities)
	{
		// Replaces the list, discarding any pairs added earlier, and sets the limit that
		// addHttpPostNameValue enforces.
		mHttpPostNameValuePairs = new ArrayList<NameValuePair>(aNumberFormEntities);
		mMaxArrayListSize = aNumberFormEntities;
	}
	
	public void setJsonData(JSONObject aJsonData)
	{
		mJsonData = aJsonData.toString();
	}
	
	public void setJsonData(JSONArray aJsonData)
	{
		mJsonData = aJsonData.toString();
	}
	
	public void addQueryStringParameter(String aName, String aValue)
	{
		mQueryStringParameters.add(new QueryParameter(aName, aValue));
	}
	public void addHttpPostNameValue(String aName, String aValue)
	{
		// Pairs beyond the allocated count are logged and dropped, not added. For example,
		// setNumberOfFormEntities(2) followed by three adds posts only the first two.
		if (mHttpPostNameValuePairs.size() < mMaxArrayListSize)
		{
			mHttpPostNameValuePairs.add(new BasicNameValuePair(aName, aValue));
		}
		else
		{
			Logger.e("Attempted to add more Entities to the array than what you allocated");
		}
	}
	
	public void addHttpPostPart(String aName, String aValue)
	{
		try 
		{
			// StringBody's encoding can fail only with UnsupportedEncodingException, which is
			// logged. The part is then left out and the request still goes ahead.
			mMultipartEntity.addPart(aName, new StringBody(aValue));	
		} 
		catch (UnsupportedEncodingException e) 
		{
			Logger.e("Failed to add item to MultiPart Entity for Http Post where name = " +  
					aName, e);
		}
	}
	
	public void addHttpPostPart(String aName, byte[] aValue, String aFilename)
	{
		try 
		{
			// The byte array is sent as a file part with aFilename as its filename. Any failure is
			// logged and the part is omitted.
			mMultipartEntity.addPart(aName, new ByteArrayBody(aValue, aFilename));	
		} 
		catch (Exception e) 
		{
			Logger.e("Failed to add item to MultiPart Entity for Http Post where name = " +  
					aName, e);
		}		
	}
	
	/**
	 * Concatenates the base, the service name and the encoded query. For example, service
	 * "/locations" with parameters (a, "1 2") and (b, "x") gives base + "/locations?a=1%202&b=x".
	 * Keys and values are encoded with Uri.encode, but the base and service name are not, and a
	 * trailing '/' on the base would yield a doubled slash.
	 */
	private String getURI()
	{
		boolean hasQueryParam = false;
		StringBuilder uri = new StringBuilder("");
		if (mUseMainUrl)
		{
			uri.append(mMainUrl);
		}
		else
		{
			uri.append(mCoordUrl);
		}
		
		uri.append(itsServiceName);
		if (mQueryStringParameters.size() > 0)
		{
			uri.append('?');
		}

		for(QueryParameter entry : mQueryStringParameters)
		{
			// The first parameter follows the '?' directly, and every later one is preceded by
			// '&'.
			if (hasQueryParam)
			{
				uri.append('&');				
			}
			else
			{
				hasQueryParam = true;
			}
			uri.append(Uri.encode(entry.key));
			uri.append('=');
			uri.append(Uri.encode(entry.value));			
		}

		return uri.toString();
	}
	
	public String getResponse()
	{
		return itsResponse;
	}	
	
	public static String getStringFromInputStream(InputStream stream) 
	{		 
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		String newLine = System.getProperty("line.separator");
		String line;
		
		try 
		{			 
			// InputStreamReader uses the platform default charset here, and closing the reader in
			// finally also closes the passed stream.
			br = new BufferedReader(new InputStreamReader(stream));
			while ((line = br.readLine()) != null) 
			{
				// readLine strips every line ending, and the platform separator is appended after
				// each line, including the last. A body of "a\r\nb" therefore comes back as
				// "a\nb\n" on Android. If an IOException occurs mid-read, the text read so far is
				// returned after logging.
				sb.append(line);
				sb.append(newLine);
			}
		} 
		catch (IOException e) 
		{
			Logger.e(e.getMessage(), e);
		} 
		finally 
		{
			if (br != null) 
			{
				try 
				{
					br.close();
				} 
				catch (IOException e) 
				{
					Logger.e(e.getMessage(), e);
				}
			}
		}
	 
		return sb.toString();
	 
	  }
	
	private boolean wasHttpCallSuccessful()
	{
		// Only 200 and 202 count as success. Any other code, such as 201 or 204, makes the request
		// methods throw.
		return itsHttpReturnCode == 202 || itsHttpReturnCode == 200;
	}
	
	/**
	 * Returns a two-element list of username and password, or null when no explicit credentials
	 * are set and the stored "authenticated" flag is false. The stored password is read from
	 * "mamaPassword" for both roles. The username comes from "mamaPhone" when the role is "mama"
	 * and from "cubPhone" for any other role.
	 */
	private ArrayList<String> getUserCredentials()
	{
		String userName = "";
		String password = "";
		
		// Both values must be non-empty. Setting only one falls through to the stored preferences.
		if (!mAuthenticationUsername.isEmpty() && !mAuthenticationPassword.isEmpty())
		{
			userName = mAuthenticationUsername;
			password = mAuthenticationPassword;
		}
		else
		{
			//get the user type (mama or cub) from the shared preferences
			SharedPreferences settings = mContext.getSharedPreferences("MamaBearPreferences", 0);
			boolean isUserLoggedIn = settings.getBoolean("authenticated", false);
			if (!isUserLoggedIn)
			{
				return null;
			}
			String userType = settings.getString("userRole", "mama");
	
			//get the user password
			password = settings.getString("mamaPassword", "");
			if (userType.equals("mama"))
			{
				//get the user phone number 
				userName = settings.getString("mamaPhone", "");
			}
			else
			{
				//get the user phone number 
				userName = settings.getString("cubPhone", "");
			}
		}
		
		ArrayList<String> creds = new ArrayList<String>();
		creds.add(userName);
		creds.add(password);
		return creds;
	}
	
	//add the authentication as a header for the http get
	private void addAuthentication(HttpGet aHttpGet)
	{
		ArrayList<String> creds = getUserCredentials();
		
		if (creds != null && creds.size() == 2)
		{
			String userName = creds.get(0);
			String password = creds.get(1);
			// Adds a preemptive Basic Authorization header encoded as UTF-8, with false meaning it
			// is not a proxy header. It is sent without waiting for a server challenge, and with
			// no credentials the request goes out unauthenticated.
			aHttpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(userName,  password), "UTF-8", false));					
		}
	}

	//add the authentication as a header for the http post
	private void addAuthentication(HttpPost aHttpPost)
	{
		ArrayList<String> creds = getUserCredentials();
		
		if (creds != null && creds.size() == 2)
		{
			String userName = creds.get(0);
			String password = creds.get(1);
			aHttpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(userName,  password), "UTF-8", false));					
		}		
	}
	
	//add the authentication as a header for the http delete
	private void addAuthentication(HttpDelete aHttpDelete)
	{
		ArrayList<String> creds = getUserCredentials();
		
		if (creds != null && creds.size() == 2)
		{
			String userName = creds.get(0);
			String password = creds.get(1);
			aHttpDelete.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(userName,  password), "UTF-8", false));					
		}		
	}
	
	/**
	 * Returns the open response stream to the caller, who becomes responsible for reading and
	 * closing it. Each failure, including a non-success status, surfaces as a MamaBearNetworkError
	 * that carries only a message. Errors thrown inside the try are rewrapped by the first catch
	 * with the same text.
	 */
	public InputStream httpGetStream() throws MamaBearNetworkError
	{		
		InputStream inputStream;
		try
		{
			if (!isInternetConnected())
			{
				throw new MamaBearNetworkError("Not connected to the internet");
			}
			HttpParams httpParameters = new BasicHttpParams();
			// This limits only establishing the connection, not waiting for response data.
			HttpConnectionParams.setConnectionTimeout(httpParameters, mConnectionTimeout);
			HttpClient client = new DefaultHttpClient(httpParameters);
			
			URI address;
			address = new URI(getURI());
			HttpGet request = new HttpGet();
			request.setURI(address);
			addAuthentication(request);
			HttpResponse response = client.execute(request);
			itsHttpReturnCode = response.getStatusLine().getStatusCode();
			if (!wasHttpCallSuccessful())
			{
				throw new MamaBearNetworkError("HTTP GET failed, Status Code = " + itsHttpReturnCode);
			}
			// A response without an entity makes getEntity return null. The resulting
			// NullPointerException is caught by the generic handler and reported as an unknown
			// exception.
			inputStream = response.getEntity().getContent();
			if (inputStream == null)
			{
				throw new MamaBearNetworkError("Received exception retrieving the response stream");
			}		
			return inputStream;
		}
		catch (MamaBearNetworkError e1)
		{
			throw new MamaBearNetworkError(e1.getMessage());
		}
		catch (URISyntaxException e2)
		{
			throw new MamaBearNetworkError("Received exception building the URI");
		}
		catch (IOException e3)
		{
			throw new MamaBearNetworkError("Received exception making an HTTP Get request");
		}
		catch(Exception e4) 
		{
			throw new MamaBearNetworkError("Received unknown exception making an HTTP Get request");
		}
		
	}
	
	public void httpGet() throws MamaBearNetworkError
	{		
		InputStream inputStream;
		try 
		{
			inputStream = httpGetStream();
			// getStringFromInputStream reads the whole body and closes the stream, so nothing is
			// left for the caller to release.
			itsResponse = getStringFromInputStream(inputStream);
		} 
		catch (MamaBearNetworkError e1)
		{
			throw new MamaBearNetworkError(e1.getMessage());
		}		
	}
	
	public void httpPost() throws MamaBearNetworkError
	{
		{
			try
			{
				if (!isInternetConnected())
				{
					throw new MamaBearNetworkError("Not connected to the internet");
				}
				// Unlike httpGetStream, this client gets no HttpParams, so mConnectionTimeout has
				// no effect on POST.
				HttpClient client = new DefaultHttpClient();
				URI address;	
				address = new URI(getURI());				
				HttpPost request = new HttpPost(address);
				// The body is chosen in a fixed order: JSON if any was set, otherwise form pairs
				// if a count was allocated, otherwise the multipart entity. Setting JSON therefore
				// silently hides any form pairs or parts.
				if (mJsonData.length() > 0)
				{				
					// "UTF8" is accepted by Java as an alias of UTF-8 for encoding the JSON text.
					request.setEntity(new StringEntity(mJsonData, "UTF8"));
			        request.setHeader("Content-type", "application/json");	
				}
				else if(mMaxArrayListSize > 0)
				{
					request.setEntity(new UrlEncodedFormEntity(mHttpPostNameValuePairs));
				}
				else
				{
					request.setEntity(mMultipartEntity);
				}
				addAuthentication(request);
				HttpResponse response = client.execute(request);
				itsHttpReturnCode = response.getStatusLine().getStatusCode();
				if (!wasHttpCallSuccessful())
				{
					throw new MamaBearNetworkError("HTTP POST failed, Status Code = " + itsHttpReturnCode);
				}				
								
				InputStream inputStream = response.getEntity().getContent();
				itsResponse = getStringFromInputStream(inputStream);
			}
			catch (MamaBearNetworkError e1)
			{
				throw new MamaBearNetworkError(e1.getMessage());
			}
			catch (URISyntaxException e2)
			{
				throw new MamaBearNetworkError("Received exception building the URI");
			}
			catch (IOException e3)
			{
				throw new MamaBearNetworkError("Received exception making an HTTP Post request");
			}
			catch(Exception e4) 
			{
				throw new MamaBearNetworkError("Received unknown exception making an HTTP Post request");
			}
		}
		
	}
	
	public void httpDelete() throws MamaBearNetworkError
	{		
			try
			{
				if (!isInternetConnected())
				{
					throw new MamaBearNetworkError("Not connected to the internet");
				}
				HttpClient client = new DefaultHttpClient();
				URI address;
				
				address = new URI(getURI());
				// The Authorization header is attached before the URI is set. The order does not
				// matter because addAuthentication touches only headers.
				HttpDelete request = new HttpDelete();	
				addAuthentication(request);
				request.setURI(address);				
				HttpResponse response = client.execute(request);				
				itsHttpReturnCode = response.getStatusLine().getStatusCode();
				if (!wasHttpCallSuccessful())
				{
					throw new MamaBearNetworkError("HTTP DELETE failed, Status Code = " + itsHttpReturnCode);
				}
				InputStream inputStream = response.getEntity().getContent();
				itsResponse = getStringFromInputStream(inputStream);
			}
			catch (MamaBearNetworkError e1)
			{
				throw new MamaBearNetworkError(e1.getMessage());
			}
			catch (URISyntaxException e2)
			{
				throw new MamaBearNetworkError("Received exception building the URI");
			}
			catch (IOException e3)
			{
				throw new MamaBearNetworkError("Received exception making an HTTP Delete request");
			}
			catch(Exception e4) 
			{
				throw new MamaBearNetworkError("Received unknown exception making an HTTP Get request");
			}
				
	}

	/**
	 * Takes effect only together with a non-empty password, and then replaces the stored login for
	 * every later request on this instance.
	 */
	public void setAuthenticationUsername(String aUsername)
	{
		mAuthenticationUsername = aUsername;
	}
	public void setAuthenticationPassword(String aPassword)
	{
		mAuthenticationPassword = aPassword;
	}
	
	/**
	 * Holds raw, unencoded values. Encoding happens only when getURI builds the URL.
	 */
	private class QueryParameter
	{
		 public String key;
		 public String value;
		 
		 QueryParameter(String aKey, String aValue)
		 {
			 key = aKey;
			 value = aValue;
		 }
	}
	
	/**
	 * A non-static inner class, so each instance is tied to an enclosing MbHttp. All throws in
	 * this class come from its instance methods.
	 */
	public class MamaBearNetworkError extends Exception {

		public MamaBearNetworkError(String message) 
		{
	        super(message);
		}
	}
}
