// Stand-in for the MoPub native ad request parameters.
package com.mopub.nativeads;

public final class RequestParameters {
    public static final class Builder {
        public RequestParameters build() {
            return new RequestParameters();
        }
    }
}
