// Stand-in for the MoPub native ad renderer.
package com.mopub.nativeads;

public class MoPubNativeAdRenderer {
    /**
     * The ViewBinder is ignored here.
     */
    public MoPubNativeAdRenderer(ViewBinder viewBinder) {
    }
}
