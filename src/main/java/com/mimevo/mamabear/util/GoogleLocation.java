/*
 * Holds one Places text-search result as four mutable strings filled in through setters, with
 * nothing checked or converted on the way in or out.
 */
package com.mimevo.mamabear.util;

/**
 * One place found by the Places text search: coordinates as text, formatted address and name.
 */
public class GoogleLocation {
    /**
     * Every field stays null until its setter is called, and the coordinates are kept as text and
     * never parsed here.
     */
    private String lat;
    private String lng;
    private String address;
    private String addressName;

    public String getLat() { return lat; }
    public void setLat(String lat) { this.lat = lat; }
    public String getLng() { return lng; }
    public void setLng(String lng) { this.lng = lng; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getAddressName() { return addressName; }
    public void setAddressName(String addressName) { this.addressName = addressName; }
}
