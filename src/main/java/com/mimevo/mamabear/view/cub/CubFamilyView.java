/*
 * Shows the family on a map. onCreate configures the map fragment, clears it, and starts two
 * background threads that fill it independently. One thread asks the coordinate server for every
 * cub's current location and, for each cub that has one, adds a colored marker with a circle sized
 * by its confidence factor. The other reads the parent's last known location, falls back to
 * default coordinates from resources, adds a paw marker and centers the camera on it. Both threads
 * hand their map work to the UI thread through runOnUiThread, so markers appear in whichever order
 * the threads finish.
 */
package com.mimevo.mamabear.view.cub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.mimevo.mamabear.BaseFragmentActivity;
import com.mimevo.mamabear.R;
import com.mimevo.mamabear.util.CubColor;
import com.mimevo.mamabear.util.Logger;
import com.mimevo.mamabear.util.MamaBearUtil;
import com.mimevo.mamabear.util.ToastMsgUtil;
import com.mimevo.mamabear.util.UserUtil;
import com.mimevo.mamabear.util.Util;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CubFamilyView extends BaseFragmentActivity implements GoogleMap.OnMarkerClickListener
{
  private MamaBearUtil itsMamaBearUtil;
  private GoogleMap itsMapView;
  /**
   * Holds every cub location that has coordinates from the server fetch; it is replaced with a new
   * instance on each non-null response.
   */
  private LatLngBounds.Builder itsLocationBuilder;
  private ArrayList<LatLng> itsLocationList;
  /**
   * Set to the parent's marker once the position from getParentLocation is drawn.
   */
  private Marker parentsMarker=null;
  
  
 /**
  * Decoded in onCreate before getParentLocation starts its thread, so that thread always finds it
  * set.
  */
 Bitmap itsParentPointerImage;
  protected void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.cub_family_view);
    
    itsParentPointerImage=BitmapFactory.decodeResource(getResources(),R.drawable.icon_map_paw);

    SupportMapFragment aSupportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mamabearMap);
    // All later drawing goes through this map. The clear() below is the only clearing, so markers
    // added by the two threads stay for the life of the activity.
    itsMapView = aSupportMapFragment.getMap();
    
    
    itsMapView.getUiSettings().setAllGesturesEnabled(true);
    itsMapView.getUiSettings().setZoomControlsEnabled(true);
    itsMapView.getUiSettings().setMyLocationButtonEnabled(true);
    itsMapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    itsMapView.setOnMarkerClickListener(this);
    itsMapView.clear();

    itsMamaBearUtil = new MamaBearUtil(this);

    // Both calls return at once after starting their threads.
    getAndSetCubsCurrentLocation();
    getParentLocation();

  }

  /**
   * Does nothing when no coordinate server URL is set, and only shows a message when offline. For
   * each entry of the locations array, it looks up the cub's color and image by cubPhoneNumber and
   * builds the marker bitmap even when hasLocation is false; only entries with a location are
   * drawn. A missing key throws JSONException and ends the loop, so cubs after a malformed entry
   * are not drawn, while those drawn earlier stay on the map. Every exception is reported to
   * analytics as non-fatal and logged.
   */
  private void getAndSetCubsCurrentLocation()
  {
    Thread aThread = new Thread(new Runnable()
    {
      public void run()
      {
        JSONObject aResponseJson = null;
        Util aUtil = new Util(CubFamilyView.this);

        try
        {
          if (aUtil.isInternetConnected())
          {
            String aCubsCoordinateServerUrl = itsMamaBearUtil.getCoordinateServerUrl();
            if (aCubsCoordinateServerUrl != null)
            {
              URL aValidatorUrl = new URL(aCubsCoordinateServerUrl + "/location/getCubsCurrentLocation");
              aResponseJson = UserUtil.getCubsCurrentLocationWS(aValidatorUrl, itsMamaBearUtil.getCubPhoneStringArray(), CubFamilyView.this);
              if (aResponseJson != null)
              {
                // The response is stored in MamaBearUtil before the per-cub color and image maps
                // are read.
                itsMamaBearUtil.setCubsLocationJson(aResponseJson);
                HashMap<String, String> aCubPhoneColorMap = itsMamaBearUtil.getCubPhoneColorMap();
                itsMamaBearUtil.getCubPhoneNameMap();
                HashMap<String, Bitmap> aCubPhoneImageMap = itsMamaBearUtil.getCubPhoneImageMap("ALL");
                itsLocationList = new ArrayList<LatLng>();
                itsLocationBuilder = new LatLngBounds.Builder();
                JSONArray aCubsLocationJsonArray = aResponseJson.getJSONArray("locations");
                for (int index = 0; index < aCubsLocationJsonArray.length(); index++)
                {
                  JSONObject aCubJson = aCubsLocationJsonArray.getJSONObject(index);
                  CubColor aCubColor = CubColor.getFromString(aCubPhoneColorMap.get(aCubJson.getString("cubPhoneNumber")));
                  Bitmap aCubsPointerImage = aUtil.createMarkerBasedOnColorAndBitmap(aCubColor, aCubPhoneImageMap.get(aCubJson.getString("cubPhoneNumber")));
                  // if cubs current location is available, then show it on the map
                  if (aCubJson.getBoolean("hasLocation"))
                  {
                    LatLng aCubsLocation = new LatLng(aCubJson.getDouble("lat"), aCubJson.getDouble("lng"));
                    itsLocationBuilder.include(aCubsLocation);
                    itsLocationList.add(aCubsLocation);
                    // confidence_factor becomes the circle radius in meters, so a value of 150
                    // draws a 150 m circle around the cub.
                    displayMarkersOnMap(aCubColor, aCubJson.getString("cubPhoneNumber"), aCubsPointerImage,
                        aCubJson.getDouble("lat"), aCubJson.getDouble("lng"), aCubJson.getDouble("confidence_factor"));
                  }
                }
              }
            }
          }
          else
          {
            ToastMsgUtil.showMessage("Please check your internet connection", CubFamilyView.this);
          }
        }
        catch (JSONException theJsonException)
        {
          EasyTracker.getTracker().trackException(theJsonException.getMessage(), false);
          Logger.e("Exception occurred while getting cubs current location in Mama HOme view", theJsonException);
        }
        catch (MalformedURLException theMalformedURLException)
        {
          EasyTracker.getTracker().trackException(theMalformedURLException.getMessage(), false);
          Logger.e("Exception occurred while getting cubs current location in Mama HOme view", theMalformedURLException);
        }
        catch (Exception theException)
        {
          EasyTracker.getTracker().trackException(theException.getMessage(), false);
          Logger.e("Exception occurred while getting cubs current location in Mama HOme view", theException);
        }
      }
    });
    aThread.start();
  }

  /*
   * Method to display a cub's marker and accuracy circle on the map
   * @param theCubsColor, theCubsPhone, theCubsPointerImage, theLattitude, theLongitude, theAccuracyVal
   */

  private void displayMarkersOnMap(final CubColor theCubsColor, final String theCubsPhone, final Bitmap theCubsPointerImage, final double theLattitude,
      final double theLongitude, final double theAccuracyVal)
  {

    // Need to run this stuff on UI Thread
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // add marker on location
        LatLng aCubsLocation = new LatLng(theLattitude, theLongitude);
        // The phone number goes into the snippet and the color name into the title, and the info
        // window starts hidden.
        Marker aMarker = itsMapView.addMarker(new MarkerOptions().position(aCubsLocation).icon(BitmapDescriptorFactory.fromBitmap(theCubsPointerImage)).snippet(theCubsPhone)
            .title(theCubsColor.getValue()));
        aMarker.hideInfoWindow();
        // add circle on the map
        CircleOptions aCubsAccuracyCircle = new CircleOptions().center(aCubsLocation).radius(theAccuracyVal).strokeColor(0xff0000FF).strokeWidth(1).fillColor(0x110000FF);
        // The stroke is opaque blue in ARGB, and the fill is the same blue at alpha 0x11, so the
        // covered area stays mostly transparent.
        itsMapView.addCircle(aCubsAccuracyCircle);

      }
    });

  }
  
  
  
  
  @Override
  protected void onResume()
  {
    super.onResume();
   

  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    EasyTracker.getInstance().activityStart(this);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    EasyTracker.getInstance().activityStop(this);
  }

  /**
   * Returning false keeps the map's default marker behavior: the camera moves to the marker and
   * its info window opens.
   */
  @Override
  public boolean onMarkerClick(Marker marker) {
    return false;
  }
  
  /**
   * Picks the best enabled provider for fine accuracy and uses its last known fix without
   * requesting a new one, so the shown position can be old. The default coordinates are string
   * resources parsed as doubles. A fixed radius of 2 m is passed in both cases, not the fix's
   * accuracy.
   */
  public void getParentLocation(){
    
    Thread t = new Thread(new Runnable(){
      public void run(){
        LocationManager lmLocation = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        Criteria cCriteria = new Criteria();
        cCriteria.setAccuracy(Criteria.ACCURACY_FINE);
        
          // With location off no provider qualifies, and the default coordinates are used.
          String aProvider = lmLocation.getBestProvider(cCriteria, true);
          final Location lLast = aProvider == null ? null : lmLocation.getLastKnownLocation(aProvider);
        
        if(lLast != null){
        displayParentsMarkersOnMap(itsParentPointerImage, lLast.getLatitude(), lLast.getLongitude(), 2);
        }else{
          double latDouble  = Double.valueOf(getString(R.string.default_map_lat));
          double longDouble = Double.valueOf(getString(R.string.default_map_lng));
          displayParentsMarkersOnMap(itsParentPointerImage, latDouble, longDouble, 2);
        }
      }
    });
    t.start();
    }
  
  /*
   * Method to display the parent's marker on the map and center the camera on it
   * @param theParentPointerImage, theLattitude, theLongitude, theAccuracyVal
   */

  private void displayParentsMarkersOnMap(final Bitmap theParentPointerImage, final double theLattitude,
      final double theLongitude, final double theAccuracyVal)
  {

    // Need to run this stuff on UI Thread
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // add marker on location
        LatLng aParentsLocation = new LatLng(theLattitude, theLongitude);
        parentsMarker = itsMapView.addMarker(new MarkerOptions().position(aParentsLocation).icon(BitmapDescriptorFactory.fromBitmap(theParentPointerImage)));
        // add circle on the map
        CircleOptions aParentsAccuracyCircle = new CircleOptions().center(aParentsLocation).radius(theAccuracyVal).strokeColor(0xff0000FF).strokeWidth(1).fillColor(0x110000FF);
        itsMapView.addCircle(aParentsAccuracyCircle);
        // The camera centers only on the parent's marker, at zoom 16, so cubs' markers can fall
        // outside the initial view.
        itsMapView.moveCamera(CameraUpdateFactory.newLatLngZoom(aParentsLocation, 16));
   


      }
    });
    

  }




}
