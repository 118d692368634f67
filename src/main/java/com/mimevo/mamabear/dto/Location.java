/*
 * Holds one location report as mutable String fields with plain getters and setters. There is no
 * formatting, parsing or checking here, so every value must already be in the text form the server
 * expects before it is set.
 */
package com.mimevo.mamabear.dto;

/**
 * One location fix as sent to the coordinate server, every value as text: lat/lng "%.7f",
 * dateTime "yyyy-MM-dd HH:mm:ss zzz", the rest numbers.
 */
public class Location {
    private String phone;
    private String esn;
    /**
     * The setter stores whatever text it is given; rounding to seven decimals has to happen before
     * the call.
     */
    private String lat;
    private String lng;
    /**
     * The value is kept as text and never parsed, so a string in the wrong pattern passes through
     * unchanged.
     */
    private String dateTime;
    private String accuracy;
    private String distance;
    private String timeInView;
    /**
     * speed, distance, stops and timeInView are numbers carried as strings, with no unit or range
     * checked here.
     */
    private String speed;
    private String stops;

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getEsn() { return esn; }
    public void setEsn(String esn) { this.esn = esn; }
    public String getLat() { return lat; }
    public void setLat(String lat) { this.lat = lat; }
    public String getLng() { return lng; }
    public void setLng(String lng) { this.lng = lng; }
    public String getDateTime() { return dateTime; }
    public void setDateTime(String dateTime) { this.dateTime = dateTime; }
    public String getAccuracy() { return accuracy; }
    public void setAccuracy(String accuracy) { this.accuracy = accuracy; }
    public String getDistance() { return distance; }
    public void setDistance(String distance) { this.distance = distance; }
    public String getTimeInView() { return timeInView; }
    public void setTimeInView(String timeInView) { this.timeInView = timeInView; }
    public String getSpeed() { return speed; }
    public void setSpeed(String speed) { this.speed = speed; }
    public String getStops() { return stops; }
    public void setStops(String stops) { this.stops = stops; }
}
