/*
 * Static helpers that format dates as strings in fixed patterns, parse strings back to Date or
 * Timestamp, shift dates by whole days, and render an elapsed time as a short "ago" label. Each
 * call builds its own SimpleDateFormat in the device's default time zone and locale, except
 * convertUtcToLocal, which reads its input as UTC. The parsers differ on failure: some return the
 * current time, formatDate returns null and convertUtcToLocal returns an empty string.
 * convertDateToAge feeds getTimeInDHM, passing minutes scaled by ten to match how that method
 * reads them.
 */
package com.mimevo.mamabear.util;

import android.content.Context;

import com.mimevo.mamabear.R;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

	public static String	YYYY_MM_DD				= "yyyy-MM-dd";
	public static String	YYYY_MM_DD_HH_MM_SS		= "yyyy-MM-dd HH:mm:ss";
	/**
	 * 12-hour clock with an AM/PM marker, unlike the HH pattern above.
	 */
	public static String	YYYY_MM_DD_HH_MM_SS_AM	= "yyyy-MM-dd hh:mm:ss a";

	/**
	 * 0 gives today, 1 yesterday and 2 the date seven days back, all as yyyy-MM-dd; any other
	 * value yields an empty string.
	 */
	public static String getAlertDate(int theDateType) {
		String aDateInStr = "";
		if (theDateType == 0) {
			Date aDate = new Date();
			aDateInStr = new SimpleDateFormat("yyyy-MM-dd").format(aDate);
		} else if (theDateType == 1) {
			Calendar aCalendar = Calendar.getInstance();
			aCalendar.add(Calendar.DAY_OF_MONTH, -1);
			Date aDate = aCalendar.getTime();
			aDateInStr = new SimpleDateFormat("yyyy-MM-dd").format(aDate);
		} else if (theDateType == 2) {
			Calendar aCalendar = Calendar.getInstance();
			aCalendar.add(Calendar.DAY_OF_MONTH, -7);
			Date aDate = aCalendar.getTime();
			aDateInStr = new SimpleDateFormat("yyyy-MM-dd").format(aDate);
		}
		
		return aDateInStr;
	}
	
	public static String getTomorrowsDate(){
		Calendar aCalendar = Calendar.getInstance();
		aCalendar.add(Calendar.DAY_OF_MONTH, +1);
		return new SimpleDateFormat("yyyy-MM-dd").format(aCalendar.getTime());
	}
	
	/**
	 * Adding to DAY_OF_MONTH rolls over month and year ends, a negative count moves back, and the
	 * time of day is kept.
	 */
	public static Date getDateOffset(int numDays) {
		Calendar aCalendar = Calendar.getInstance();
		aCalendar.add(Calendar.DAY_OF_MONTH, numDays);
		return aCalendar.getTime();		
	}

	public static Date getDateOffset(Date startDate, int numDays) {
		Calendar aCalendar = Calendar.getInstance();
		aCalendar.setTime(startDate);
		aCalendar.add(Calendar.DAY_OF_MONTH, numDays);		
		return aCalendar.getTime();		
	}
	
	/**
	 * Full weekday name in the default locale.
	 */
	public static String getDayOfWeek(Date date) {
		return new SimpleDateFormat("EEEE").format(date);
	}
	
	public static String getDayOfMonth(Date date) {
		return new SimpleDateFormat("d").format(date);
	}
	
	public static String getDayFromCurrentDate(Date theDate) {
        return new SimpleDateFormat("EEEE").format(theDate);
}
	
	/**
	 * Counts from Monday = 0 to Sunday = 6, unlike Calendar.DAY_OF_WEEK; values outside 0..6 give
	 * an empty string.
	 */
	public static String getDayFromCount(int theCount) {
        String aDay= "";
        if(theCount == 0){
        	aDay="Monday";
        }else if(theCount == 1){
        	aDay="Tuesday";
        }else if(theCount == 2){
        	aDay="Wednesday";
        }else if(theCount == 3){
        	aDay="Thursday";
        }else if(theCount == 4){
        	aDay ="Friday";
        }else if(theCount == 5){
        	aDay="Saturday";
        }else if(theCount == 6){
        	aDay ="Sunday";
        }           
        return aDay;
	}

	/**
	 * Parses a 12-hour time such as "07:30 PM"; the date fields are left at the parser's defaults.
	 * On a parse failure the current date and time are returned instead.
	 */
	public static Date getDate(String theTime) {
		Date aConvertedDate = new Date();
		SimpleDateFormat parseFormat = new SimpleDateFormat("hh:mm a");
		try {
			aConvertedDate = parseFormat.parse(theTime);	
		} catch (ParseException theParseException) {	
			theParseException.printStackTrace();
		}
		
		return aConvertedDate;		
	}

	/**
	 * A null format, a null date string, or text that does not match the format returns the
	 * current time rather than null, so callers cannot tell a failure from now.
	 */
	public static Date getDate(String dateFormat, String dateString) {

		Date aDate = new Date();
		if (dateFormat == null) {
			Logger.e("DateUtil.getDate received a null format"); 
			aDate = new Date();
		} else if (dateString == null) {
			Logger.e("DateUtil.getDate received a null date string"); 
			aDate = new Date();
		} else {
			
			SimpleDateFormat parseFormat = new SimpleDateFormat(dateFormat);
	
			try {
				aDate = parseFormat.parse(dateString);
			} catch (ParseException theParseException) {
				theParseException.printStackTrace();
			}
		}
		return aDate;
	}
	
    public static String getTodayDateString() {
        Date currentDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(YYYY_MM_DD);
        return sdf.format(currentDate);
    }
    
    public static String getFormattedDateString(Date date, String format) {
    	
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }
	
	/**
	 * Null, empty or unparseable input returns null; parsing uses the default time zone.
	 */
	public static Timestamp formatDate(String ts) {
		Timestamp timestamp = null;
		if(ts != null && ts.length() != 0){
			try {
				SimpleDateFormat aFormatter = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
				Date parsedDate = aFormatter.parse(ts);
				timestamp = new Timestamp(parsedDate.getTime());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}			
		return timestamp;
	}

	/**
	 * Reads the text as UTC and rewrites it in the device zone with the same pattern, e.g.
	 * 12:00:00 becomes 17:30:00 in a UTC+5:30 zone. Null, empty or unparseable input gives an
	 * empty string.
	 */
	public static String convertUtcToLocal(String utcTime) {
		String aLocalTime = "";
		if(utcTime != null && utcTime.length() != 0){
			try {
				DateFormat utcFormat = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
				utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date utcDate = utcFormat.parse(utcTime);
				DateFormat localFormat = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS);
				localFormat.setTimeZone(TimeZone.getDefault());
				aLocalTime = localFormat.format(utcDate);
			} catch (Exception theException) {
				Logger.e(theException.getMessage());
			}
		}		
		
		return aLocalTime;
	}

	/**
	 * compareTo is negative, zero or positive, so the product is positive only when the visited
	 * date lies strictly between the bounds, in either order: start < visited < end gives (-)(-) >
	 * 0. Equality with either bound gives 0 and so false.
	 */
	public static boolean checkDate(Date theStartDate, Date theEndDate, Date theVisitedDate)
	{
	    boolean status = false;
		if((theStartDate.compareTo(theVisitedDate)*theVisitedDate.compareTo(theEndDate)) > 0)
		{
			status = true;
		}
	    return status;
	}

	/**
	 * Any failure, null input included, falls back to the current date and time.
	 */
	public static Date parseStringToDate(String theDate) {
		Date aDate;
		try {
			SimpleDateFormat aFormatter = new SimpleDateFormat(YYYY_MM_DD);
			aDate = aFormatter.parse(theDate);
		} catch (ParseException theParseException) {
			aDate = new Date();
		} catch (Exception theException) {
			aDate = new Date();
		}
		return aDate;
	}
	
	/**
	 * minutes arrives multiplied by ten, as convertDateToAge passes it, and minutes_retained
	 * undoes that. Only the largest unit is shown: 50 hours gives days 2 and the days label, and
	 * the remaining 2 hours are dropped.
	 */
	public static String getTimeInDHM(Context context, int hours, int minutes){
		int days = hours/24;
		int hours_retained = hours % 24;
		int minutes_retained = minutes/10;
		String time;
		
		// All three values zero or below map to the "now" string, which is the only result without
		// the ago suffix.
		if (days <= 0 && hours_retained <= 0 && minutes_retained <= 0) {
			//Less than a minute ago (0 minutes)
			time = context.getString(R.string.cubview_now);
		} else if (days == 0 && hours_retained == 0) {
			//some minutes ago
			time = minutes_retained + context.getString(R.string.cubview_minutes_extension);
		} else if (days == 0 && hours_retained > 0) {
			//Some hours ago
			time = hours_retained + context.getString(R.string.cubview_hours_extension);
		} else if(days > 0) {
			//Some days ago
			time = days +context.getString(R.string.cubview_days_extension);
		} else {
			//Some days ago (days)h(hours)m(minutes)s
			time = days +context.getString(R.string.cubview_days_extension)+" "+hours_retained +context.getString(R.string.cubview_hours_extension)+" "+minutes_retained+context.getString(R.string.cubview_minutes_extension);
		}
		
		if (!time.equals(context.getString(R.string.cubview_now))) {
			time = time+" "+context.getString(R.string.cubview_ago);
		}
		
		return time;
	}

	/**
	 * Example: 90 minutes ago gives a diff of 5,400,000 ms, hours 1.5 and minutes 30, passed on as
	 * 300. getTimeInDHM then has hours_retained 1 and shows the hours label with ago, dropping the
	 * 30 minutes. An oldDate later than now makes every value zero or below, so it shows as now.
	 */
	public static String convertDateToAge(Context context, Date oldDate) {
		Date currentDate = new Date();
		long diff = currentDate.getTime() - oldDate.getTime();
		double hours = diff/(1000.0*60*60);
		int minutes = (int)((hours - (int)hours) *60);
		return DateUtil.getTimeInDHM(context, (int)hours, minutes*10);
		
		
	}
}
