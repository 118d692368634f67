/*
 * Plain data holder for a check-in: ids, coordinates, a date, text fields and a JSONObject of
 * media URLs. It is not Serializable.
 */
package com.mimevo.mamabear.Networking.Types;

import java.util.Date;

import org.json.JSONObject;

public class CheckIn
{
    public int userId;
    public int alertTypeId;
    public int userAlertAssignmentId;
    public double latitude;
    public double longitude;
    public Date date;
    public String emoji;
    public String type;
    public String message;
    public String username;
    public JSONObject mediaUrls;

}
