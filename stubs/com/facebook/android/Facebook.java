// Stand-in for the old Facebook SDK (a sign-in service that can't be had here): sign-in answers
// at once with an access token, and a dialog (such as "feed") completes as if the user posted.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {
    private String accessToken;

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    /**
     * The app id is ignored in this stub, so null is accepted, whereas the SDK throws
     * IllegalArgumentException.
     */
    public Facebook(String appId) {
    }

    public void authorize(Activity activity, DialogListener listener) {
        accessToken = "fb-" + UUID.randomUUID();
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        listener.onComplete(values);
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        Bundle values = new Bundle();
        values.putString("post_id", UUID.randomUUID().toString());
        listener.onComplete(values);
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
