/*
 * Immutable record of one access point: the constructor sets all five values once, and they map
 * one-to-one onto the Wi-Fi table's columns.
 */
package com.mimevo.mamabear.dto;

/**
 * One stored Wi-Fi access point with the best coordinates known for it, as text.
 */
public class Wifi {
    private String bssid;
    private String ssid;
    private String lat;
    private String lng;
    private String accuracy;

    public Wifi(String bssid, String ssid, String lat, String lng, String accuracy) {
        this.bssid = bssid;
        this.ssid = ssid;
        this.lat = lat;
        this.lng = lng;
        this.accuracy = accuracy;
    }

    public String getBssid() { return bssid; }
    public String getSsid() { return ssid; }
    public String getLat() { return lat; }
    public String getLng() { return lng; }
    public String getAccuracy() { return accuracy; }
}
