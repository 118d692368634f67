/*
 * Data holder for one location report. The time appears as a Date, a string and an epoch long, and
 * nothing here keeps the three in step.
 */
package com.mimevo.mamabear.Networking.Types;

import java.util.Date;

public class LocationDetails
{
    public String esn;
    public String phoneNumber;
    public int accuracy;
    public double latitude;
    public double longitude;
    public int speed;
    public Date time;
    public int distance;
    public boolean socialMediaAssigned;
    public String timeString;
    public long timeEpoc;
    public int stops;
    public double timeInView;
}
