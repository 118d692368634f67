/*
 * Data holder for one stop in a location history, comparable by its epoch time. The Double
 * coordinates may be null.
 */
package com.mimevo.mamabear.Networking.Types;

import java.util.Date;

public class UserHistoryStopDetails implements Comparable<UserHistoryStopDetails>
{

    public String address;
    public Double latitude;
    public Double longitude;
    public String visitedDuration;
    public String timeInView;
    public String timeString;
    public long epochTime;
    public Date timeDate;

    /**
     * Ascending by epochTime alone: for times 1000 and 2000 the first compares as -1, and equal
     * times give 0 even for different stops.
     */
    @Override
    public int compareTo( UserHistoryStopDetails that ) {
        int s = 0;
        if( this == that) {
            return s;
        }
        if(this.epochTime < that.epochTime) {
            s = -1;
        }
        else if(this.epochTime > that.epochTime) {
            s = 1;
        }
        return s;
    }
}
