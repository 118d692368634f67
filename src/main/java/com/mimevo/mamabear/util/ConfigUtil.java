/*
 * Extracts the first object of the response's "config" array, falling back to an empty JSONObject
 * when the array or element is missing.
 */
package com.mimevo.mamabear.util;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUtil {

	public static JSONObject getConfig ( JSONObject theJson ) {
		JSONObject aConfigJson = new JSONObject ();
		try {

			aConfigJson = theJson.getJSONArray("config").getJSONObject(0);

		} catch ( JSONException theJsonException ) {
			theJsonException.printStackTrace();
		}

		return aConfigJson;	
	}

}
