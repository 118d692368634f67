/*
 * Keeps one row per Wi-Fi access point in a single SQLite table keyed by BSSID, with every value
 * stored as text. The helper creates the table on first open and drops and recreates it on a
 * version change. getWifi reads a row into a Wifi, addWifi writes a whole row, and
 * updateCoordinates rewrites only the position fields of an existing row. The data methods are
 * synchronized on the handler, so calls through one instance do not interleave.
 */
package com.mimevo.mamabear.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mimevo.mamabear.dto.Wifi;

/**
 * SQLite store of Wi-Fi access points (BSSID, SSID, lat, lng, accuracy) used by WifiUtil to
 * improve location fixes.
 */
public class WifiDatabaseHandler extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "wifiManager";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_WIFI = "wifi";
    private static final String KEY_BSSID = "bssid";
    private static final String KEY_SSID = "ssid";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";
    private static final String KEY_ACCURACY = "accuracy";

    public WifiDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // BSSID is the primary key, so there is at most one row per access point. The coordinate
        // columns are TEXT, so they hold the strings exactly as passed in.
        db.execSQL("CREATE TABLE " + TABLE_WIFI + " (" + KEY_BSSID + " TEXT PRIMARY KEY, " + KEY_SSID + " TEXT, "
                + KEY_LAT + " TEXT, " + KEY_LNG + " TEXT, " + KEY_ACCURACY + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change discards every stored access point instead of migrating the rows.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WIFI);
        onCreate(db);
    }

    /** The stored access point, or null. */
    public synchronized Wifi getWifi(String bssid) {
        Cursor cursor = getReadableDatabase().query(TABLE_WIFI,
                new String[] {KEY_BSSID, KEY_SSID, KEY_LAT, KEY_LNG, KEY_ACCURACY},
                KEY_BSSID + " = ?", new String[] {bssid}, null, null, null);
        try {
            // An unknown BSSID gives an empty cursor and so null; the finally block closes the
            // cursor on both paths.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The column indexes follow the projection order: bssid, ssid, lat, lng, accuracy.
            return new Wifi(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
        } finally {
            cursor.close();
        }
    }

    /** Adds the access point, or replaces the row of the same BSSID. */
    public synchronized void addWifi(Wifi wifi) {
        ContentValues values = new ContentValues();
        values.put(KEY_BSSID, wifi.getBssid());
        values.put(KEY_SSID, wifi.getSsid());
        values.put(KEY_LAT, wifi.getLat());
        values.put(KEY_LNG, wifi.getLng());
        values.put(KEY_ACCURACY, wifi.getAccuracy());
        // CONFLICT_REPLACE removes any row with the same BSSID before inserting, so every column
        // is overwritten.
        getWritableDatabase().insertWithOnConflict(TABLE_WIFI, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Overwrites the coordinates and accuracy of a stored access point. */
    public synchronized int updateCoordinates(String bssid, String lat, String lng, String accuracy) {
        ContentValues values = new ContentValues();
        values.put(KEY_LAT, lat);
        values.put(KEY_LNG, lng);
        values.put(KEY_ACCURACY, accuracy);
        // Returns the number of rows changed: 0 when the BSSID is not stored, because no row is
        // created, and at most 1 because BSSID is unique.
        return getWritableDatabase().update(TABLE_WIFI, values, KEY_BSSID + " = ?", new String[] {bssid});
    }
}
