// Stand-in for the AppNexus banner view: no ads are served here.
package com.appnexus.opensdk;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerAdView extends FrameLayout {
    public BannerAdView(Context context) {
        super(context);
    }

    public void setPlacementID(String placementId) {
    }

    public void setAdSize(int width, int height) {
    }

    public void setAutoRefreshInterval(int interval) {
    }

    public void setShouldServePSAs(boolean serve) {
    }

    public void setOpensNativeBrowser(boolean opens) {
    }

    /**
     * Always false in this stub, and the setters above keep nothing, so no ad request ever starts.
     */
    public boolean loadAd() {
        return false;
    }
}
