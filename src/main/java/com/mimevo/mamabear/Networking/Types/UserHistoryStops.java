/*
 * Groups history stops into seven day buckets, from today through six days ago. Each bucket is a
 * public list started empty, so none is null until reassigned. Nothing here fills or sorts them;
 * UserHistoryStopDetails.compareTo orders entries by time.
 */
package com.mimevo.mamabear.Networking.Types;

import java.util.ArrayList;

public class UserHistoryStops
{

    public ArrayList<UserHistoryStopDetails> today =  new ArrayList<>();
    public ArrayList<UserHistoryStopDetails> oneDayAgo =  new ArrayList<>();
    public ArrayList<UserHistoryStopDetails> twoDaysAgo =  new ArrayList<>();
    public ArrayList<UserHistoryStopDetails> threeDaysAgo =  new ArrayList<>();
    public ArrayList<UserHistoryStopDetails> fourDaysAgo =  new ArrayList<>();
    public ArrayList<UserHistoryStopDetails> fiveDaysAgo =  new ArrayList<>();
    public ArrayList<UserHistoryStopDetails> sixDaysAgo =  new ArrayList<>();

}
