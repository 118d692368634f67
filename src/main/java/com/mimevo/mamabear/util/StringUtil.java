package com.mimevo.mamabear.util;

import android.content.Context;
import android.text.Html;

import com.mimevo.mamabear.R;

import java.util.ArrayList;

public class StringUtil
{
	/**
	 * Accepts only 10 to 65 ASCII digits. "0123456789" passes, but any '+', space or dash fails.
	 */
	public static boolean isValidPhoneNumber(String value)
	{
		boolean result = false;
		if (value != null)
		{
			final int minPhoneLength = 10;
			final int maxPhoneLength = 65;
			if (value.length() >= minPhoneLength && value.length() <= maxPhoneLength)
			{
				// Now verify that it is actually a phone number
				result = value.matches("[0-9]+");
			}
		}
		return result;
	}

	/**
	 * Takes a list of names, and makes them readable as a String.
	 * It also makes it easier for the calling method to use, since
	 * it just takes an ArrayList of names. You don't have to know
	 * anything that goes on in it.<br>
	 * Examples...<br>
	 * - One name: "John".<br>
	 * - Two names: "John and Frank".<br>
	 * - 3 or more names: "John, Frank, and Tim".<br><br>
	 * 
	 * To access you UI Strings, your context would be your
	 * parent activity.
	 */
	public static String createReadableNameList(Context context, ArrayList<String> nameList)
	{
		// The list needs at least one name, because get(0) throws on an empty list. A single name
		// is returned on its own.
		StringBuilder names = new StringBuilder();
		
		int first = 0;
		int last = nameList.size() - 1;
		int size = nameList.size();
		
		names.append(nameList.get(first));
		
		if (size == 2)
		{
			names.append(context.getString(R.string.lost_connection_dialog_and));
			names.append(nameList.get(last));
		}
		else if (size > 2)
		{
			// Middle names are preceded by ", ". The last name follows the and-string, so no comma
			// comes before it unless the resource contains one.
			for (int i = first + 1; i <= last - 1; i++)
			{
				names.append(", ");
				names.append(nameList.get(i));
			}
			names.append(context.getString(R.string.lost_connection_dialog_and));
			names.append(nameList.get(last));
		}
	
		return names.toString();
	}
	
	public static boolean validString(String string)
	{
		boolean result = false;
		
		if (string != null)
		{
			result = string.length() > 0;
		}
		
		return result;
	}
	
	/**
	 * This method strips HTML from the given string
	 * and returns the result
	 * @param html - html
	 */
	public static String stripHtml(String html)
	{
		// null gives "". Any text containing the exact lowercase "<script>" also becomes "". Any
		// other non-empty text keeps only what Html.fromHtml renders.
		if(html == null)
		{
			html = "";
		}
		else
		{
			if(html.contains("<script>"))
			{
				html = "";
			}
			else if(!html.isEmpty())
			{
				html = Html.fromHtml(html).toString();
			}
		}
		return html;
	}
}
