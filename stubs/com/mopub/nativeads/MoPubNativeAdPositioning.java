// Stand-in for the MoPub native ad positioning.
package com.mopub.nativeads;

import java.util.ArrayList;
import java.util.List;

public final class MoPubNativeAdPositioning {
    private MoPubNativeAdPositioning() {}

    public static MoPubClientPositioning clientPositioning() {
        return new MoPubClientPositioning();
    }

    public static class MoPubClientPositioning {
        final List<Integer> positions = new ArrayList<Integer>();

        public MoPubClientPositioning addFixedPosition(int position) {
            positions.add(position);
            return this;
        }
    }
}
