/*
 * Reports whether the device is on Wi-Fi, reads the current connection, and reads or writes the
 * coordinates stored for an access point, keyed by its BSSID, through the database handler. The
 * two getters ask the system services again on every call. The two write methods turn a Location's
 * latitude, longitude and accuracy into strings before storing them, and each does nothing when
 * the handler is null.
 */
package com.mimevo.mamabear.util;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.mimevo.mamabear.dao.WifiDatabaseHandler;
import com.mimevo.mamabear.dto.Wifi;

/**
 * The current Wi-Fi connection and the coordinates stored for its access point. The handler may be
 * null (before LocationService first ran): nothing is then stored or found.
 */
public class WifiUtil {
    private final Context mContext;
    private final WifiDatabaseHandler mDatabaseHandler;

    public WifiUtil(Context theContext, WifiDatabaseHandler theDatabaseHandler) {
        mContext = theContext;
        mDatabaseHandler = theDatabaseHandler;
    }

    public boolean hasConnectedWifi() {
        // Only a connected active network of type Wi-Fi counts, so mobile data or no network at
        // all gives false.
        ConnectivityManager aManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo aInfo = aManager.getActiveNetworkInfo();
        return aInfo != null && aInfo.isConnected() && aInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public WifiInfo getWifiInfo() {
        // WifiManager is taken from the application context, so the system service holds no
        // activity context.
        WifiManager aManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return aManager.getConnectionInfo();
    }

    /** The stored row for the current access point, or null. */
    public Wifi getAssociatedWifi() {
        // The BSSID is read before the handler check and is null when there is no connection,
        // which also leads to a null result.
        String aBssid = getWifiInfo().getBSSID();
        if (mDatabaseHandler == null || aBssid == null) {
            return null;
        }
        return mDatabaseHandler.getWifi(aBssid);
    }

    public void updateValidCoordinates(Location theLocation, String theBssid) {
        // Overwrites the coordinates of an existing BSSID row, while associateValidCoordinates
        // below adds a whole new row that includes the SSID.
        if (mDatabaseHandler != null) {
            mDatabaseHandler.updateCoordinates(theBssid, String.valueOf(theLocation.getLatitude()),
                    String.valueOf(theLocation.getLongitude()), String.valueOf(theLocation.getAccuracy()));
        }
    }

    public void associateValidCoordinates(Location theLocation, String theBssid, String theSsid) {
        if (mDatabaseHandler != null) {
            mDatabaseHandler.addWifi(new Wifi(theBssid, theSsid, String.valueOf(theLocation.getLatitude()),
                    String.valueOf(theLocation.getLongitude()), String.valueOf(theLocation.getAccuracy())));
        }
    }
}
