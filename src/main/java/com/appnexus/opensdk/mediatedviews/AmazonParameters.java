package com.appnexus.opensdk.mediatedviews;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses optional mediation settings from a JSON string. A has* flag is true only when its integer
 * parsed, so callers must check it before reading the value.
 */
class AmazonParameters {
    public boolean hasTimeout;
    public int timeout;
    public boolean hasFloor;
    public int floor;

    public AmazonParameters(String parameters) {
        if (parameters == null || parameters.length() == 0) {
            return;
        }
        try {
            JSONObject jsonParameters = new JSONObject(parameters);
            try {
                // getInt throws on a missing or non-numeric key, which leaves hasTimeout false and
                // timeout at 0.
                timeout = jsonParameters.getInt("timeout");
                hasTimeout = true;
            } catch (JSONException e) {
                // case where timeout is not passed. default to None.
            }
            try {
                floor = jsonParameters.getInt("floor_price");
                hasFloor = true;
            } catch (JSONException e) {
                // case where floor price is not passed. default to none.
            }
        } catch (JSONException e) {
            // case where parameters is not well formed.
        }
    }
}
