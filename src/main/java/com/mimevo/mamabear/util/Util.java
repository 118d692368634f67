/*
 * Keeps the signed-in user's data in the "MamaBearPreferences" shared preferences and refreshes it
 * from the server. A background thread re-authenticates with the stored credentials at most once
 * per day, and on a valid reply the stored role picks the mama or the cub writer, which rebuild
 * the whole stored profile: the cub list, the parallel phone and name arrays, and the id→color,
 * phone→color, phone→name and phone→image maps, with one avatar fetched per user. The later add,
 * update and delete methods edit those same structures, so every one of them must be kept in step
 * for a change to stay consistent. A marker helper merges a colored pin with a cub's picture.
 */
package com.mimevo.mamabear.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.mimevo.mamabear.Networking.MbServices;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.dto.User;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    /**
     * Context behind every preference read, system service, resource and package lookup here,
     * including the work done on the background thread started by pingLoginCredentials.
     */
    Context itsContext;

    /**
     * Only stores the context; nothing is read or fetched until a method is called.
     */
    public Util(Context theContext){
        itsContext = theContext;
    } 

    
    /**
     * Method used to check if internet connectivity exists or not
     * @return true if an active network is available and connected
     */
    public boolean isInternetConnected() {

        // Starts false so that any missing condition below leaves the answer as not connected.
        boolean status = false;
        ConnectivityManager cm = 
            (ConnectivityManager) itsContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which the null check
        // below turns into false.
        NetworkInfo ni = cm.getActiveNetworkInfo();

        // All three must hold: a network exists, it is available, and it is connected; a network
        // that is available but still connecting gives false.
        if (ni != null && ni.isAvailable() && ni.isConnected()) {
            status = true;
        }
        return status;

    } 

    /**
     * Stored mama user id, or an empty string when setMamaProperties has never written one.
     */
    public String getMamaUserId() {
        SharedPreferences aSharedSettings = itsContext.getSharedPreferences("MamaBearPreferences",
                                              Context.MODE_PRIVATE);
        return aSharedSettings.getString("mamaUserId", "");
    }

    /**
     * Base server URL from preferences, empty when never stored; pingLoginCredentials appends the
     * authentication path to this value.
     */
    public String getWebServiceUrl() {
        SharedPreferences aSharedSettings = itsContext.getSharedPreferences("MamaBearPreferences",
                                              Context.MODE_PRIVATE);
        return aSharedSettings.getString("webServiceURL", "");
    }

    /**
     * Returns at once; the re-authentication runs on a new thread so the network calls and avatar
     * downloads block that thread, not the caller's. Nothing is returned and nothing is thrown:
     * the only effect is refreshed preferences, and every failure is logged and sent to
     * Crashlytics.
     */
    public void pingLoginCredentials() {
        Thread thread = new Thread(new Runnable() {
            public void run(){
                try {
                    // With no network it returns without touching lastUpdateDate, so the next call
                    // tries again the same day.
                    if (isInternetConnected() == false) {
                        return;
                    }
                    // The value comes from preferences with an empty-string default, so the empty
                    // case reaches the URL step below.
                    String aMainServerUrl = getWebServiceUrl();
                    if (aMainServerUrl == null) {
                        return;
                    }

                    // Load current user settings
                    SharedPreferences aSharedSettings = 
                        itsContext.getSharedPreferences("MamaBearPreferences",
                                                        Context.MODE_PRIVATE);
                    // authenticated and userRole are written by setMamaProperties or
                    // setCubProperties on an earlier login.
                    boolean aValidUser = aSharedSettings.getBoolean("authenticated", false);
                    String aRole = aSharedSettings.getString("userRole", "");
                    // A fixed past date is the default so the comparison below always has a value
                    // when no refresh has been stamped yet.
                    String lud = aSharedSettings.getString("lastUpdateDate", "2000-01-01");

                // Avoid re-processing if we already pinged today.
                    if (lud.equals(DateUtil.getTodayDateString())) {

                        Logger.d ("We already re-authenticated today, skipping authentication");
                        return;
                    }

                    // If user no longer logged in, avoid doing anything.
                    if (!aValidUser) {
                        
                        return;
                    }
                        
                    String aUserId, aPassword, aMobileNo;
                    // Any role other than "mama" (case-insensitive) is treated as a cub; the cub
                    // writer saves its password under the same "mamaPassword" key, which is why
                    // both branches read that key.
                    if (aRole.equalsIgnoreCase("mama")) {
                        aUserId = aSharedSettings.getString("mamaUserId","");
                        aPassword = aSharedSettings.getString("mamaPassword","");
                        aMobileNo = aSharedSettings.getString("mamaPhone","");
                    } else {
                        aUserId = aSharedSettings.getString("cubUserId","");
                        aPassword = aSharedSettings.getString("mamaPassword","");
                        aMobileNo = aSharedSettings.getString("cubPhone","");
                    }
                    // A base URL that does not form a valid URL throws MalformedURLException,
                    // which the first catch below logs.
                    URL aWebServiceUrl = new URL(aMainServerUrl + "/authenticateUser/getNewAuthenticateUser");
                    String aMobileRegId = aSharedSettings.getString("mobileRegId", "");
                    // When no registration id was stored, the GCM library's current id is sent
                    // instead; that id may itself be empty.
                    if ("".equals(aMobileRegId)){
                        aMobileRegId = GCMRegistrar.getRegistrationId(itsContext);
                    }
                    // Falls back to "Unknown" when the package lookup fails; the empty catch lets
                    // the login go on without a version.
                    String aAppVersion = "Unknown";
                    try {
                        PackageInfo aPackage = 
                            itsContext.getPackageManager().getPackageInfo(
                                       itsContext.getPackageName(),0);
                        aAppVersion = aPackage.versionName;
                    } catch (Exception e) {
                    }

                    // The credentials are checked only here, after the URL and device details are
                    // gathered; an empty id or password ends the attempt with an error log and no
                    // network call.
                    if (aUserId.equals("") || aPassword.equals("")) {

                        Logger.e ("User Id and Password are null.  Failed to re-authenticate user.");
                        return;
                    }

                    // The phone number, not the user id, is what identifies the user to the
                    // service; the user id only gates the call above.
                    JSONObject aLoginJson = UserUtil.callLoginAuthenticateWS(aWebServiceUrl, aMobileNo,
                                                aPassword, aMobileRegId, aAppVersion);

                    // A null reply writes nothing; a reply without "validUser" makes getBoolean
                    // throw a JSONException, caught below.
                    if (aLoginJson != null) {
                        boolean aValidationResult = aLoginJson.getBoolean("validUser");
                        if(aValidationResult) {
                            // Location permissions are pushed to the server before the stored
                            // profile is rewritten from the reply.
                            LocationUtil.updateLocationPermissionsOnServer (itsContext);
                            if( aRole.equalsIgnoreCase("mama") ) {
                                // false for trackSessionRequired so a background refresh never
                                // reports foreground status.
                                setMamaProperties(aLoginJson, aPassword, itsContext, false);
                            }
                            else {
                                // The cub writer needs the config object derived from the login
                                // reply in addition to the reply itself.
                                JSONObject aConfigJson = ConfigUtil.getConfig(aLoginJson);
                                setCubProperties(aLoginJson, aConfigJson, aPassword, itsContext, false);
                            }
                        }
                    }
                } catch(MalformedURLException theMalformedURLException) {
                    // Each failure type is both reported to Crashlytics and logged; none of them
                    // reaches the caller.
                    Crashlytics.logException(theMalformedURLException);
                    Logger.e(
                        "Exception occurred while performing login action in Util",
                        theMalformedURLException);
                } catch(JSONException theJSONException) {
                    Crashlytics.logException(theJSONException);
                    Logger.e(
                        "Exception occurred while performing login action in Util", theJSONException);
                } catch(Exception theException) {
                    Crashlytics.logException(theException);
                    Logger.e(
                        "Exception occurred while performing login action in Util", theException);
                }
             }
         }); 

         thread.start();  
    }


    /**
     * Rebuilds the whole mama session from a login reply: it fetches an avatar for every cub,
     * every guardian and the mama (each call blocks on the network), buffers all values in one
     * editor, commits once, and only then sets the user identity in Crashlytics, Flurry and Google
     * Analytics. A missing required field or a non-numeric user id aborts before the commit, so
     * nothing is saved and the error is only logged.
     */
    public void setMamaProperties(JSONObject theResponseJson, String theMamaPassword, 
                                  Context theContext, boolean trackSessionRequired) {

            // These maps collect entries across the cub and guardian loops and are saved as JSON
            // strings at the end.
            JSONObject aCubIdColorJson = new JSONObject();
            JSONObject aCubPhoneColorJson = new JSONObject();
            JSONObject aCubPhoneNameJson = new JSONObject();
            JSONObject aCubPhoneImageJson = new JSONObject();
            JSONArray aCubPhoneArray;
            JSONArray aCubNameArray;

            try {

                // The mama's phone number doubles as the username for every avatar request below.
                String username = theResponseJson.getString("mamaPhoneNumber");

                JSONArray  aCubArray = theResponseJson.getJSONArray("cub");
                JSONArray  aCubUserIdArray = new JSONArray();
                JSONArray aCubColorArray = new JSONArray();
                aCubPhoneArray = new JSONArray();
                aCubNameArray = new JSONArray();
                Bitmap aCubsImageBitmap;
                // The four arrays grow in step, so reading back position index gives the value
                // just added. Example: a cub {cubUserId "12", cubColor "RED", cubPhoneNumber
                // "555", cubName "Ann"} yields cubIdColoMap {"12":"RED"}, cubPhoneColoMap
                // {"555":"RED"}, cubPhoneNameMap {"555":"Ann"} and cubPhoneImageMap {"555":
                // encoded picture}.
                for (int index=0;index < aCubArray.length();index++) {
                    aCubUserIdArray.put(aCubArray.getJSONObject(index).getString("cubUserId"));
                    aCubColorArray.put(aCubArray.getJSONObject(index).getString("cubColor"));
                    aCubPhoneArray.put(aCubArray.getJSONObject(index).getString("cubPhoneNumber"));
                    aCubNameArray.put(aCubArray.getJSONObject(index).getString("cubName"));

                    // cubUserId must parse as an int; a non-numeric id throws
                    // NumberFormatException, which the general catch logs before anything is
                    // committed.
                    aCubsImageBitmap = fetchAvatar(Integer.parseInt( aCubArray.getJSONObject(index).getString("cubUserId")), username, theMamaPassword);

                    // Phone-keyed maps keep one entry per phone, so two cubs with the same phone
                    // leave only the later one in those maps while the arrays keep both.
                    aCubIdColorJson.put(aCubUserIdArray.getString(index), aCubColorArray.getString(index));
                    aCubPhoneImageJson.put(aCubPhoneArray.getString(index),
                    ImageUtil.convertBitmapImageToString(aCubsImageBitmap));
                    aCubPhoneColorJson.put(aCubPhoneArray.getString(index), aCubColorArray.getString(index));
                    aCubPhoneNameJson.put(aCubPhoneArray.getString(index), aCubNameArray.getString(index));
                }

                SharedPreferences aSharedSettings = theContext.getSharedPreferences("MamaBearPreferences",Context.MODE_PRIVATE);
                // The editor only buffers; nothing reaches preferences until the single commit
                // further down.
                SharedPreferences.Editor aPrefEditor = aSharedSettings.edit();
                // authenticated and userRole are what pingLoginCredentials reads to decide whether
                // and how to re-authenticate.
                aPrefEditor.putBoolean("authenticated", true);
                aPrefEditor.putString("userRole",theResponseJson.getString("role"));
                aPrefEditor.putString("mamaUserId",theResponseJson.getString("mamaUserId"));
                aPrefEditor.putString("mamaName",theResponseJson.getString("mamaName"));
                aPrefEditor.putString("mamaPhone",theResponseJson.getString("mamaPhoneNumber"));
                // optString stores an empty string when the email is absent, whereas the getString
                // calls around it abort the whole save on a missing key.
                aPrefEditor.putString("mamaEmail",theResponseJson.optString("mamaEmailId"));
                aPrefEditor.putString("mamaPassword",theMamaPassword);
                aPrefEditor.putBoolean("mamaTrackingFlag",theResponseJson.getBoolean("trackingEnabled"));
                aPrefEditor.putString("alertNotificationTypes",theResponseJson.getJSONArray("alertNotificationTypes").toString());
                // Stamps today so pingLoginCredentials skips any further refresh for the rest of
                // the day.
                aPrefEditor.putString("lastUpdateDate", DateUtil.getTodayDateString());
                aPrefEditor.putString("placeApiKey",theResponseJson.getString("placesAPIKey"));
                aPrefEditor.putString("fbAppCode",theResponseJson.getString("fbAppCode"));
                aPrefEditor.putString("checkInRequestTimeInteval",theResponseJson.getString("checkInRequestTimeInteval"));
                aPrefEditor.putLong("getCubLocationInterval",theResponseJson.getLong("getCubLocationInterval"));

                // fbAccessPermissionList arrives as a string holding JSON, so it is parsed again
                // to reach the inner permission array that is stored.
                JSONObject aFbPermissionJson = new JSONObject(theResponseJson.getString("fbAccessPermissionList"));
                aPrefEditor.putString("fb_access_permission",aFbPermissionJson.getJSONArray("fb_access_permission").toString());


                aPrefEditor.putString("cubUserIdArray",aCubUserIdArray.toString());
                aPrefEditor.putString("cubArray",theResponseJson.getJSONArray("cub").toString());
                aPrefEditor.putString("guardianArray",theResponseJson.getJSONArray("guardian").toString());

                // Guardians join the same phone→image map, keyed by guardian phone, so the map
                // ends up covering cubs, guardians and the mama; a guardian sharing a cub's phone
                // replaces that cub's picture.
                for(int i=0;i<theResponseJson.getJSONArray("guardian").length();i++) {
                    aCubsImageBitmap = fetchAvatar(Integer.parseInt(theResponseJson.getJSONArray("guardian").getJSONObject(i).getString("guardianUserId")), username, theMamaPassword);
                    aCubPhoneImageJson.put(theResponseJson.getJSONArray("guardian").getJSONObject(i).getString("guardianPhoneNumber"),ImageUtil.convertBitmapImageToString(aCubsImageBitmap));
                }

                //Retrieving Mama avatar
                Bitmap mamaImage = fetchAvatar(Integer.parseInt(theResponseJson.getString("mamaUserId")), username, theMamaPassword);

                // The mama's picture is stored under its own key and also in the phone→image map
                // under her phone.
                aPrefEditor.putString("mamaPhoto", ImageUtil.convertBitmapImageToString(mamaImage));
                aCubPhoneImageJson.put(theResponseJson.getString("mamaPhoneNumber"),(ImageUtil.convertBitmapImageToString(mamaImage)));

                aPrefEditor.putString("cubPhoneArray",aCubPhoneArray.toString());
                aPrefEditor.putString("cubNameArray",aCubNameArray.toString());
                aPrefEditor.putString("cubPhoneNameMap",aCubPhoneNameJson.toString());

                aPrefEditor.putString("cubIdColoMap",aCubIdColorJson.toString());
                aPrefEditor.putString("cubPhoneColoMap",aCubPhoneColorJson.toString());

                aPrefEditor.putString("cubPhoneImageMap",aCubPhoneImageJson.toString());
                // Commit writes synchronously; any exception earlier in this method leaves every
                // buffered value unsaved.
                aPrefEditor.commit();

                // Analytics identities are set only after the data is saved, using values already
                // read successfully above.
                Crashlytics.setUserIdentifier(theResponseJson.getString("mamaUserId"));
                Crashlytics.setUserName(theResponseJson.getString("mamaPhoneNumber"));
                Crashlytics.setUserEmail(theResponseJson.optString("mamaEmailId"));

                FlurryAgent.setUserId(theResponseJson.getString("mamaUserId"));

                Logger.d("Setting User ID in Google Analytics");

                Tracker aGoogleTracker = EasyTracker.getTracker();

                // Attaches the user id to the tracker and then sends a view so the value goes out
                // with a hit.
                aGoogleTracker.setCustomDimension(3, theResponseJson.getString("mamaUserId"));
                aGoogleTracker.trackView();

                Logger.d("Finished setting User ID in Google Analytics");

                // Foreground status is tracked only when the caller asks for it; the background
                // refresh always passes false.
                if (trackSessionRequired)
                    AppUtil.trackAppForegroundStatus(itsContext);


            }
            catch ( JSONException theJsonException) {
                // Errors are logged only, not reported to Crashlytics or thrown, so the caller
                // cannot tell whether the save happened.
                Logger.e("Exception occurred while setting Mamabear properties in android session",theJsonException);
            }
            catch ( Exception theException) {
                Logger.e("Exception occurred while setting Mamabear properties in android session",theException);
            }
    }

    /**
     * Rebuilds a cub session from a login reply and its config object: the cub's own identity and
     * config, the sibling cub list and maps built the same way as for a mama, guardian avatars,
     * and per-type alert assignment flags. All values go into one editor and one commit, so any
     * failure, including a null config object, leaves preferences untouched; the error is then
     * logged and sent to Crashlytics.
     */
    public void setCubProperties(JSONObject theResponseJson, JSONObject theConfigJson, String password, 
                                 Context theContext, boolean trackSessionRequired) {

            JSONObject aCubIdColorJson = new JSONObject();
            JSONObject aCubPhoneColorJson = new JSONObject();
            JSONObject aCubPhoneNameJson = new JSONObject();
            JSONObject aCubPhoneImageJson = new JSONObject();
            JSONArray aCubPhoneArray;
            JSONArray aCubNameArray;

            try {

                // The cub's phone number is the username for every avatar request below.
                String username = theResponseJson.getString("cubPhoneNumber");
                SharedPreferences aSharedSettings = 
                    theContext.getSharedPreferences("MamaBearPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor aPrefEditor = aSharedSettings.edit();
                aPrefEditor.putBoolean("authenticated", true);
                aPrefEditor.putString("userRole",theResponseJson.getString("role"));
                aPrefEditor.putString("cubUserId",theResponseJson.getString("cubUserId"));
                aPrefEditor.putString("cubName",theResponseJson.getString("cubName"));

                aPrefEditor.putString("cubPhone",theResponseJson.getString("cubPhoneNumber"));
                // The cub's password is stored under "mamaPassword", the key pingLoginCredentials
                // reads for both roles.
                aPrefEditor.putString("mamaPassword",password);
                aPrefEditor.putString("mamaPhone",theResponseJson.getString("mamaPhoneNumber"));

                // The raw alerts value is kept as a string, empty when the reply has no alerts.
                aPrefEditor.putString("cubAlertAssignmentArray",theResponseJson.optString("alerts"));

                // theConfigJson must be non-null; a null value throws here and the general catch
                // discards the whole save.
                aPrefEditor.putString("configJson", theConfigJson.toString());

                aPrefEditor.putString("placeApiKey", theConfigJson.getString("placesAPIKey"));
                // provider, locBatchId and hasApplicationStatusAlert are reset to fixed values on
                // every cub login, including the daily background refresh.
                aPrefEditor.putString("provider","");
                aPrefEditor.putLong("locBatchId",1L);
                aPrefEditor.putBoolean("hasApplicationStatusAlert", false);
                aPrefEditor.putString("lastUpdateDate", DateUtil.getTodayDateString());

                JSONArray aCubArray = theResponseJson.getJSONArray("cub");
                JSONArray aCubUserIdArray = new JSONArray();
                JSONArray aCubColorArray = new JSONArray();
                aCubPhoneArray = new JSONArray();
                aCubNameArray = new JSONArray();
                Bitmap aCubsImageBitmap = null;
                // Same lockstep arrays and maps as in setMamaProperties, with the cub's own
                // credentials used for each avatar request.
                for (int index=0;index < aCubArray.length(); index++) {
                    aCubUserIdArray.put(aCubArray.getJSONObject(index).getString("cubUserId"));
                    aCubColorArray.put(aCubArray.getJSONObject(index).getString("cubColor"));
                    aCubPhoneArray.put(aCubArray.getJSONObject(index).getString("cubPhoneNumber"));
                    aCubNameArray.put(aCubArray.getJSONObject(index).getString("cubName"));

                    // A non-numeric cubUserId throws NumberFormatException here, which aborts the
                    // save before the commit.
                    aCubsImageBitmap = fetchAvatar(Integer.parseInt( aCubArray.getJSONObject(index).getString("cubUserId")), username, password);

                    aCubIdColorJson.put(aCubUserIdArray.getString(index), aCubColorArray.getString(index));
                    aCubPhoneImageJson.put(aCubPhoneArray.getString(index), 
                             ImageUtil.convertBitmapImageToString(aCubsImageBitmap));
                    aCubPhoneColorJson.put(aCubPhoneArray.getString(index), aCubColorArray.getString(index));
                    aCubPhoneNameJson.put(aCubPhoneArray.getString(index), aCubNameArray.getString(index));
                }

                // Guardian pictures are added to the same phone→image map; the mama's own picture
                // is not fetched for a cub.
                for (int i=0; i < theResponseJson.getJSONArray("guardian").length(); i++) {
                    aCubsImageBitmap = fetchAvatar(Integer.parseInt(theResponseJson.getJSONArray("guardian").getJSONObject(i).getString("guardianUserId")), username, password);
                    aCubPhoneImageJson.put(theResponseJson.getJSONArray("guardian").getJSONObject(i).getString("guardianPhoneNumber"),ImageUtil.convertBitmapImageToString(aCubsImageBitmap));
                }

                aPrefEditor.putString("cubPhoneArray", aCubPhoneArray.toString());
                aPrefEditor.putString("cubNameArray", aCubNameArray.toString());

                aPrefEditor.putString("cubUserIdArray", aCubUserIdArray.toString());
                aPrefEditor.putString("cubArray", theResponseJson.getJSONArray("cub").toString());

                aPrefEditor.putString("cubIdColoMap",aCubIdColorJson.toString());
                aPrefEditor.putString("cubPhoneColoMap",aCubPhoneColorJson.toString());

                aPrefEditor.putString("cubPhoneImageMap",aCubPhoneImageJson.toString());

                aPrefEditor.putString("guardianArray", theResponseJson.getJSONArray("guardian").toString());
                aPrefEditor.putString("alertMessageTemplate", theResponseJson.getJSONArray("templates").toString());

                // When "alerts" is present, every flag is first reset to false and then set true
                // for each known type seen; unknown types are ignored and a repeated type keeps
                // the last assignment. Example: alerts [{type "SCHOOL"}, {type "OTHER"}] leaves
                // hasSchoolAlertAssignment and hasLocationAlertsAssignment true and the other
                // flags false. Without "alerts", the previously stored flags stay as they were.
                if(theResponseJson.has("alerts")) {
                    JSONObject aCubsAlertJson = new JSONObject();
                    aPrefEditor.putBoolean("hasLocationAlertsAssignment", false);
                    aPrefEditor.putBoolean("hasDrivingAlertAssignment", false);
                    aPrefEditor.putBoolean("hasSchoolAlertAssignment", false);
                    aPrefEditor.putBoolean("hasSafePlaceAlertAssignment", false);
                    aPrefEditor.putBoolean("hasRestrictedPlaceAlertAssignment", false);
                    aPrefEditor.putBoolean("hasDropoffAlertAssignment", false);
                    JSONArray aCubsAlertAssignmentArray = theResponseJson.getJSONArray("alerts");
                    for(int index=0;index < aCubsAlertAssignmentArray.length();index++) {
                        aCubsAlertJson = aCubsAlertAssignmentArray.getJSONObject(index);
                        // getString throws if an alert has no "type", which abandons the whole
                        // save including the values buffered above.
                        if (aCubsAlertJson.getString("type").equals("DRIVING")){
                            aPrefEditor.putString("drivingAlertAssignment", aCubsAlertJson.toString());
                            // hasLocationAlertsAssignment is true whenever at least one of the
                            // five known alert types is assigned.
                            aPrefEditor.putBoolean("hasLocationAlertsAssignment", true);
                            aPrefEditor.putBoolean("hasDrivingAlertAssignment", true);
                        }
                        else if (aCubsAlertJson.getString("type").equals("SCHOOL")){
                            aPrefEditor.putString("schoolAlertAssignment", aCubsAlertJson.toString());
                            aPrefEditor.putBoolean("hasLocationAlertsAssignment", true);
                            aPrefEditor.putBoolean("hasSchoolAlertAssignment", true);
                        }
                        else if (aCubsAlertJson.getString("type").equals("SAFE_PLACE")){
                            aPrefEditor.putString("safePlaceAlertAssignment", aCubsAlertJson.toString());
                            aPrefEditor.putBoolean("hasLocationAlertsAssignment", true);
                            aPrefEditor.putBoolean("hasSafePlaceAlertAssignment", true);
                        }
                        else if ( aCubsAlertJson.getString("type").equals("RESTRICTED_PLACE")) {
                            aPrefEditor.putString("restrictedPlaceAlertAssignment", aCubsAlertJson.toString());
                            aPrefEditor.putBoolean("hasLocationAlertsAssignment", true);
                            aPrefEditor.putBoolean("hasRestrictedPlaceAlertAssignment", true);
                        }
                        else if ( aCubsAlertJson.getString("type").equals("DROPOFF")) {
                            aPrefEditor.putString("dropoffAlertAssignment", aCubsAlertJson.toString());
                            aPrefEditor.putBoolean("hasLocationAlertsAssignment", true);
                            aPrefEditor.putBoolean("hasDropoffAlertAssignment", true);
                        }
                    }
                }

                // Single commit for everything buffered since the start of the try block.
                aPrefEditor.commit();

                // The email comes from optString, so a missing cub email sets an empty one rather
                // than aborting.
                Crashlytics.setUserIdentifier(theResponseJson.getString("cubUserId"));
                Crashlytics.setUserName(theResponseJson.getString("cubPhoneNumber"));
                Crashlytics.setUserEmail(theResponseJson.optString("cubEmailId"));
                FlurryAgent.setUserId(theResponseJson.getString("cubUserId"));

                Logger.d("Setting User ID in Google Analytics");

                Tracker aGoogleTracker = EasyTracker.getTracker();
                aGoogleTracker.setCustomDimension(3, theResponseJson.getString("cubUserId"));
                aGoogleTracker.trackView();

                // Foreground status is tracked only when requested; the background refresh passes
                // false.
                if (trackSessionRequired)
                    AppUtil.trackAppForegroundStatus(itsContext);
            }
            catch(Exception theException) {
                // Failures are logged and sent to Crashlytics but never thrown, so callers see no
                // difference between success and failure.
                Logger.e("Received exception while setting the child properties",theException);
                Crashlytics.logException(theException);
            }
    }

    /**
     * The user's scaled picture, or the profile icon when there is none on file or it could not be
     * fetched, so that one failed picture leaves the rest of the login to go on.
     */
    private Bitmap fetchAvatar(int theUserId, String theUsername, String thePassword) {
        Bitmap aBitmap = null;
        try {
            // Only the service's own error type is caught here; any other exception reaches the
            // caller's catch and aborts its login save.
            aBitmap = ImageUtil.scaleImage(new MbServices(itsContext).getAvatar(theUserId, theUsername, thePassword));
        }
        catch (MbServices.MamaBearServicesError theMamaBearServicesError) {
            Logger.e(theMamaBearServicesError.getMessage(), theMamaBearServicesError);
        }
        // NULL Means user does not have a pic on file.
        return aBitmap != null ? aBitmap : BitmapFactory.decodeResource(itsContext.getResources(), R.drawable.icon_profile);
    }

    /*
    *  Method used to create marker based on the cub color and its image bitmap
    */
    public Bitmap createMarkerBasedOnColorAndBitmap(CubColor itsCubColor, Bitmap theCubsImageBitMap) throws JSONException {
        // Stays null when the color matches none of the five cases, and that null is returned; a
        // null color throws NullPointerException at the switch.
        Bitmap aMarkerImageBitmap = null ;
        switch(itsCubColor) {
            case ORANGE:
                // Each case decodes its own pin drawable and hands it with the cub picture to
                // ImageUtil to merge into one marker image.
                aMarkerImageBitmap = ImageUtil.mergeTwoBitmaps(itsContext,
                BitmapFactory.decodeResource(itsContext.getResources(), R.drawable.child_pinpoint_orange),theCubsImageBitMap);
                break;
            case YELLOW:
                aMarkerImageBitmap = ImageUtil.mergeTwoBitmaps(itsContext,
                BitmapFactory.decodeResource(itsContext.getResources(), R.drawable.child_pinpoint_yellow),theCubsImageBitMap);
                break;
            case BLUE:
                aMarkerImageBitmap = ImageUtil.mergeTwoBitmaps(itsContext,
                BitmapFactory.decodeResource(itsContext.getResources(), R.drawable.child_pinpoint_blue),theCubsImageBitMap);
                break;
            case RED:
                aMarkerImageBitmap = ImageUtil.mergeTwoBitmaps(itsContext,
                BitmapFactory.decodeResource(itsContext.getResources(), R.drawable.child_pinpoint_red),theCubsImageBitMap);
                break;
            case GREEN:
                aMarkerImageBitmap = ImageUtil.mergeTwoBitmaps(itsContext,
                BitmapFactory.decodeResource(itsContext.getResources(), R.drawable.child_pinpoint_green),theCubsImageBitMap);
                break;

        }

        return aMarkerImageBitmap;
    }

    /**
     * Rewrites the stored cub data after one cub's profile edit. It reads the stored cub array,
     * rebuilds the phone and name arrays and the three string maps from it, and patches the entry
     * whose cubUserId equals the updated user's id; theCubUserObj supplies the old phone so the
     * stale phone keys can be dropped. All writes share one commit, and failures are logged and
     * rethrown to the caller.
     */
    public void updateCubInAppVariables(User theCubUserObj, User theUpdatedCubObj, Bitmap theUpdatedCubBitmapImage, 
                                        Context theContext) throws Exception {

        int aCubUserId = theUpdatedCubObj.getUserId();
        try {
            SharedPreferences aMamaBearSettings = theContext.getSharedPreferences("MamaBearPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor aPrefEditor = aMamaBearSettings.edit();

            MamaBearUtil aMamaBearUtil = new MamaBearUtil(theContext);

            JSONArray aCubJsonArray = aMamaBearUtil.getCubArray();
            // The picture map is loaded as bitmaps so it can be edited and re-encoded as a whole
            // at the end.
            HashMap<String, Bitmap> aCubPhoneImageMap = aMamaBearUtil.getCubPhoneImageMap("ALL");
            JSONArray aCubPhoneArray = new JSONArray();
            JSONArray aCubNameArray = new JSONArray();

            JSONObject aCubIdColorJson = new JSONObject();
            JSONObject aCubPhoneColorJson = new JSONObject();
            JSONObject aCubPhoneNameJson = new JSONObject();

            JSONObject aCubJson;
            // With no stored cubs, the arrays and string maps are left as they were and only the
            // picture map is rewritten.
            if(aCubJsonArray != null && aCubJsonArray.length() > 0) {
                for(int index =0 ; index < aCubJsonArray.length(); index++) {
                    aCubJson = aCubJsonArray.getJSONObject(index);
                    aCubPhoneArray.put(aCubJson.getString("cubPhoneNumber"));
                    aCubNameArray.put(aCubJson.getString("cubName"));
                    // Entries are first built from the stored values; the matching cub's entries
                    // are then corrected below.
                    aCubIdColorJson.put(aCubJson.getString("cubUserId"),aCubJson.getString("cubColor"));
                    aCubPhoneColorJson.put(aCubJson.getString("cubPhoneNumber"),aCubJson.getString("cubColor"));
                    aCubPhoneNameJson.put(aCubJson.getString("cubPhoneNumber"),aCubJson.getString("cubName"));

                    // getInt also accepts a numeric string, so ids stored as "12" or 12 both
                    // compare equal to the updated id.
                    if(aCubJson.getInt("cubUserId") == aCubUserId) {
                        aCubJson.put("cubEmailId", theUpdatedCubObj.getEmail());
                        aCubJson.put("cubPhoneNumber", theUpdatedCubObj.getPhone());
                        aCubJson.put("cubName", theUpdatedCubObj.getName());
                        aCubJson.put("cubColor", theUpdatedCubObj.getColor());
                        aCubJson.put("dob", theUpdatedCubObj.getDob());

                        // Replaces the entry in place at the same position, keeping the cub order
                        // unchanged.
                        aCubJsonArray.put(index, aCubJson);

                        // Example: old phone "555" with color RED was just added above; it is
                        // removed and the new phone "666" is put with the new color, so the map is
                        // keyed only by the new phone.
                        aCubPhoneColorJson.remove(theCubUserObj.getPhone());
                        aCubPhoneColorJson.put(theUpdatedCubObj.getPhone(), theUpdatedCubObj.getColor());

                        aCubIdColorJson.put(String.valueOf(aCubUserId), theUpdatedCubObj.getColor());

                        aCubPhoneNameJson.remove(theCubUserObj.getPhone());
                        aCubPhoneNameJson.put(theUpdatedCubObj.getPhone(), theUpdatedCubObj.getName());

                        // put with an index overwrites the value appended moments ago at that
                        // position, because the arrays grow in step with the loop.
                        aCubPhoneArray.put(index,theUpdatedCubObj.getPhone());
                        aCubNameArray.put(index, theUpdatedCubObj.getName());
    
                        // The new picture is keyed by the new phone number.
                        aCubPhoneImageMap.put(theUpdatedCubObj.getPhone(), theUpdatedCubBitmapImage);
                    }
                }

                aPrefEditor.putString("cubArray", aCubJsonArray.toString());
                aPrefEditor.putString("cubPhoneArray", aCubPhoneArray.toString());
                aPrefEditor.putString("cubNameArray", aCubNameArray.toString());

                aPrefEditor.putString("cubIdColoMap",aCubIdColorJson.toString());
                aPrefEditor.putString("cubPhoneColoMap",aCubPhoneColorJson.toString());
                aPrefEditor.putString("cubPhoneNameMap",aCubPhoneNameJson.toString());
            }
            // The picture map is written back even when there are no cubs, re-encoding every
            // bitmap it holds.
            aPrefEditor.putString("cubPhoneImageMap", convertPhoneImageMapToJsonObject(
                                           aCubPhoneImageMap).toString());
            aPrefEditor.commit();
        }
        catch(JSONException theJsonException) {
            Logger.e("Exception occurred while updating cub profile", theJsonException);
            // Rethrown after logging so the caller can report the failed update; nothing has been
            // committed at that point.
            throw theJsonException;
        }
        catch(Exception theException) {
            Logger.e("Exception occurred while updating cub profile", theException);
            throw theException;
        }

    }


    /**
     * Encodes each phone's bitmap to a string through ImageUtil, giving the phone→image JSON
     * stored under cubPhoneImageMap. An empty map yields an empty JSON object; a null map throws.
     */
    public JSONObject convertPhoneImageMapToJsonObject(HashMap<String, Bitmap> theCubPhoneImageMap) throws JSONException  {

        JSONObject aCubPhoneImageJson = new JSONObject();

        Set<String> aPhoneSet = theCubPhoneImageMap.keySet();
        if (aPhoneSet != null && aPhoneSet.size() > 0) {

            Iterator<String> iterator = aPhoneSet.iterator();
            while (iterator.hasNext()) {

                String aPhone = iterator.next();

                Bitmap aBitMap = theCubPhoneImageMap.get(aPhone);
                aCubPhoneImageJson.put(aPhone, ImageUtil.convertBitmapImageToString(aBitMap));
            }
        }

        return aCubPhoneImageJson;
    }
   
    /*
    *   Updates the stored cub data with a newly added cub.
    */
    public void updateAddCubInAppProperties(Context theContext, int userId, Bitmap itsCubBitmapImage,
                                        String aCubName, String aCubMobile, String aCubEmail,
                                        String aCubDob, String aCubsColor) {

        // Appends a newly added cub to each stored structure in turn, each through its own
        // MamaBearUtil getter and setter pair: cub array, phone array, name array, id→color,
        // phone→color, phone→name and phone→image maps. The steps follow one another, so a
        // JSONException partway through is logged and not thrown after the earlier setters have
        // run.
        try {
            MamaBearUtil aMamaBearUtil = new MamaBearUtil(theContext);

            //Adding newly added cub into cub Json Array
            JSONArray aCubJsonArray = aMamaBearUtil.getCubArray();
            JSONObject aCubJson = new JSONObject();
            // The id is stored as a long, matching the Long keys of the id→color map and the
            // getLong lookups used when deleting.
            aCubJson.put("cubUserId", (long) userId);
            aCubJson.put("cubEmailId", aCubEmail);
            aCubJson.put("cubPhoneNumber", aCubMobile);
            // A new cub starts with an empty device token.
            aCubJson.put("cubDeviceToken", "");
            aCubJson.put("cubName", aCubName);
            aCubJson.put("dob", aCubDob);
            aCubJson.put("cubColor", aCubsColor);

            // No check is made for an existing cub with the same id or phone; a repeated phone
            // replaces that phone's entries in the phone-keyed maps while the arrays gain a second
            // entry.
            aCubJsonArray.put(aCubJson);
            aMamaBearUtil.setCubArray(aCubJsonArray);

            //Adding newly added cub into cub Phone No json array
            JSONArray aCubPhoneArray = aMamaBearUtil.getCubPhoneArray();            
            aCubPhoneArray.put(aCubMobile);
            aMamaBearUtil.setCubPhoneArray(aCubPhoneArray);

            //Adding newly added cub into cub name json array
            JSONArray aCubNameArray = aMamaBearUtil.getCubNameArray();
            aCubNameArray.put(aCubName);
            aMamaBearUtil.setCubNameArray(aCubNameArray);

            //Adding cub color into cub IdColor map.
            HashMap<Long, String> aCubIdColorMap = aMamaBearUtil.getCubIdColorMap();
            aCubIdColorMap.put((long)userId, aCubsColor);
            aMamaBearUtil.setCubIdColorMap(aCubIdColorMap);

            //Adding cub color into cub PhoneColor map.
            HashMap<String, String> aCubPhoneColorMap = aMamaBearUtil.getCubPhoneColorMap();
            aCubPhoneColorMap.put(aCubMobile, aCubsColor);
            aMamaBearUtil.setCubPhoneColorMap(aCubPhoneColorMap);

            //Adding cub name to the cub phoneName map.
            HashMap<String, String> aCubPhoneNameMap = aMamaBearUtil.getCubPhoneNameMap();
            aCubPhoneNameMap.put(aCubMobile, aCubName);
            aMamaBearUtil.setCubPhoneNameMap(aCubPhoneNameMap);

            //Adding cub bitmap image to the phone image map
            HashMap<String, Bitmap> aCubPhoneImageMap = aMamaBearUtil.getCubPhoneImageMap("ALL");
            // The picture is keyed by the cub's mobile number, the same key the color and name
            // maps use.
            aCubPhoneImageMap.put(aCubMobile, itsCubBitmapImage);
            aMamaBearUtil.setCubPhoneImageMap(aCubPhoneImageMap);

        }
        catch ( JSONException theJsonException) {
            // Only JSONException is caught here; any other exception propagates to the caller.
            Logger.e("Exception occurred while updating environment variable with newly added cub",theJsonException);
        }

    }

    /*
    *   Removes a cub from the stored cub data.
    */
    public void deleteCubInAppVariables(Context theContext, int theCubId) throws JSONException {

        // Removes the cub whose id equals theCubId from every stored structure by rebuilding the
        // cub, name and phone arrays without it and removing its phone and id keys from the maps.
        // Every cub with that id is removed; if none matches, the unchanged data is saved back. A
        // JSONException is logged and rethrown.
        try {

            MamaBearUtil aMamaBearUtil = new MamaBearUtil(theContext);

            JSONArray aCubJsonArray = aMamaBearUtil.getCubArray();

            HashMap<Long, String> aCubIdColorMap = aMamaBearUtil.getCubIdColorMap();

            HashMap<String, String> aCubPhoneColorMap = aMamaBearUtil.getCubPhoneColorMap();

            HashMap<String, String> aCubPhoneNameMap = aMamaBearUtil.getCubPhoneNameMap();

            HashMap<String, Bitmap> aCubPhoneImageMap = aMamaBearUtil.getCubPhoneImageMap("ALL");


            // New arrays are built rather than removing in place, so the positions of the
            // remaining cubs stay aligned across the cub, name and phone arrays.
            JSONArray aTempCubJsonArray = new JSONArray();
            JSONArray aTempPhoneArray = new JSONArray();
            JSONArray aTempNameArray = new JSONArray();

            // Keep every cub except the deleted one; drop the deleted cub from all maps
            for(int index =0 ; index < aCubJsonArray.length(); index++) {
                JSONObject aTempCubJson = aCubJsonArray.getJSONObject(index);
                // theCubId is widened to long for the comparison with the stored id.
                if(aTempCubJson.getLong("cubUserId") != theCubId) {

                    aTempCubJsonArray.put(aTempCubJson);

                    aTempNameArray.put(aTempCubJson.getString("cubName"));
                    aTempPhoneArray.put(aTempCubJson.getString("cubPhoneNumber"));
                }
                else {

                    // The phone-keyed maps are cleared using the phone stored on the cub entry
                    // being deleted.
                    aCubPhoneColorMap.remove(aTempCubJson.getString("cubPhoneNumber"));
                    aCubPhoneNameMap.remove(aTempCubJson.getString("cubPhoneNumber"));
                    aCubPhoneImageMap.remove(aTempCubJson.getString("cubPhoneNumber"));

                    // The id→color map uses Long keys, so the id is read as a long to match them.
                    aCubIdColorMap.remove(aTempCubJson.getLong("cubUserId"));
                }
            }

            // The rebuilt arrays and the trimmed maps are each handed to their own setter in this
            // order.
            aMamaBearUtil.setCubArray(aTempCubJsonArray);
            aMamaBearUtil.setCubNameArray(aTempNameArray);
            aMamaBearUtil.setCubPhoneArray(aTempPhoneArray);

            // update all hashmaps
            aMamaBearUtil.setCubIdColorMap(aCubIdColorMap);
            aMamaBearUtil.setCubPhoneNameMap(aCubPhoneNameMap);
            aMamaBearUtil.setCubPhoneImageMap(aCubPhoneImageMap);
            aMamaBearUtil.setCubPhoneColorMap(aCubPhoneColorMap);

        }
        catch ( JSONException theJSONException) {

            Logger.e("Exception occurred while updating environment variable with newly added cub",
            theJSONException);
            throw theJSONException;
        }

    }

    /**
     * Reads the app id from a "facebook" resource bundle on the classpath; ResourceBundle throws
     * MissingResourceException when the bundle or the "app_id" key is absent.
     */
    public static String getFacebookAppId() {
        ResourceBundle aFbPropBundle = ResourceBundle.getBundle("facebook");
        return aFbPropBundle.getString("app_id");
    }
}
