/*
 * Serializable data holder for one alert definition; the Double fields can be null when unset,
 * while the int fields default to 0.
 */
package com.mimevo.mamabear.Networking.Types;

import java.io.Serializable;

public class AlertDefinition implements Serializable {
    public String name;
    public int id;
    public String address;
    public Double latitude;
    public Double longitude;
    public Double geoFenceRadius;
    public int alertOnArrival;
    public int alertOnDeparture;
    public int alertStatus;
}
