/*
 * Tests how LocationUtil.associateAndGetBestFix ties network fixes to the connected Wi-Fi access
 * point, using WifiUtil and WifiDatabaseHandler. Before each test the shadow WifiManager reports
 * one connected access point, so every call sees the same BSSID. The store keeps the most accurate
 * usable fix for that access point. It returns the stored fix in place of a less accurate one. It
 * stores nothing for a fix whose accuracy radius is too large. The rows outlive the handler, so a
 * second WifiUtil over the same database sees them.
 */
package com.mimevo.mamabear.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.mimevo.mamabear.dao.WifiDatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiLocationTest {
    private Context context;

    /**
     * Runs before each test, so the connection info is in place before any WifiUtil reads it.
     */
    @Before
    public void connectToAnAccessPoint() {
        context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setSSID("Home");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Builds a fix from the "network" provider. Accuracy is a radius in metres, so a smaller value
     * is the better fix.
     */
    private static Location fix(double lat, double lng, float accuracy) {
        Location location = new Location("network");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        return location;
    }

    @Test
    public void theAccessPointKeepsItsBestFixAndLendsItToWorseOnes() {
        // Each test gets a new handler, so nothing here depends on rows written by another test.
        WifiUtil wifi = new WifiUtil(context, new WifiDatabaseHandler(context));

        // Unknown access point: a usable fix is stored for it and used as it is.
        Location first = LocationUtil.associateAndGetBestFix(wifi, fix(37.1, -122.1, 30), null);
        assertEquals(37.1, first.getLatitude(), 1e-9);
        assertEquals("00:11:22:33:44:55", wifi.getAssociatedWifi().getBssid());

        // A worse fix is replaced by the stored coordinates.
        Location worse = LocationUtil.associateAndGetBestFix(wifi, fix(37.5, -122.5, 80), null);
        // Worked case: the new fix has accuracy 80, worse than the stored 30. The result therefore
        // carries the stored 37.1 and 30 instead of its own 37.5 and 80.
        assertEquals(37.1, worse.getLatitude(), 1e-9);
        assertEquals(30f, worse.getAccuracy(), 0);

        // A better fix is used and overwrites the stored row.
        LocationUtil.associateAndGetBestFix(wifi, fix(37.2, -122.2, 10), null);
        // Latitude and accuracy come back from the store as strings, which is why they are parsed
        // here and compared as text below.
        assertEquals(37.2, Double.parseDouble(wifi.getAssociatedWifi().getLat()), 1e-9);
        assertEquals(10f, Float.parseFloat(wifi.getAssociatedWifi().getAccuracy()), 0);

        // A new handler on the same database still finds it.
        assertEquals("10.0", new WifiUtil(context, new WifiDatabaseHandler(context)).getAssociatedWifi().getAccuracy());
    }

    @Test
    public void aFixTooInaccurateIsNotStored() {
        WifiUtil wifi = new WifiUtil(context, new WifiDatabaseHandler(context));
        // This fix is rejected although 30 was accepted in the other test, so the cut-off lies
        // somewhere between 30 and 600.
        LocationUtil.associateAndGetBestFix(wifi, fix(37.1, -122.1, 600), null);
        // No row was written, so the lookup for the connected BSSID returns null rather than an
        // empty entry.
        assertEquals(null, wifi.getAssociatedWifi());
    }
}
