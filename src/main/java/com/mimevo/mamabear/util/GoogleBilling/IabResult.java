/*
 * Pairs a billing response code with a message; success is decided by the code alone, and only 0
 * counts.
 */
package com.mimevo.mamabear.util.GoogleBilling;

/**
 * The outcome of an in-app billing operation: a response code (0 is success; negative codes are
 * the helper's own) and a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The code is appended once, here: "Success" with 0 becomes "Success (response: 0)", and
        // toString adds its own prefix on top.
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
