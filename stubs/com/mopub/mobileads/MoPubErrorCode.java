// Stand-in for the MoPub SDK's error codes.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /**
     * This is the only code here; MoPub defines many.
     */
    NO_FILL
}
