// Stand-in for the old Facebook SDK's Graph request runner. The Graph API can't be had here:
// "me/friends" answers the friends listed in the stand-ins' data file (social_accounts.json).
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
    private final Facebook facebook;

    public interface RequestListener {
        void onComplete(String response);
        void onIOException(IOException e);
        void onFileNotFoundException(FileNotFoundException e);
        void onMalformedURLException(MalformedURLException e);
        void onFacebookError(FacebookError e);
    }

    public AsyncFacebookRunner(Facebook facebook) {
        this.facebook = facebook;
    }

    /**
     * The listener is called at once on the caller's thread in this stub, whereas the SDK's runner
     * answers later from a background thread.
     */
    public void request(String graphPath, RequestListener listener) {
        if (facebook.getAccessToken() == null) {
            listener.onFacebookError(new FacebookError("no access token"));
            return;
        }
        if (!"me/friends".equals(graphPath)) {
            listener.onFileNotFoundException(new FileNotFoundException(graphPath));
            return;
        }
        try {
            listener.onComplete(new org.json.JSONObject().put("data",
                    new org.json.JSONObject(backend.BackendServer.resource("/social_accounts.json")).getJSONArray("facebook_friends")).toString());
        } catch (org.json.JSONException e) {
            listener.onIOException(new IOException(e));
        }
    }
}
