// Stand-in for the MoPub SDK's Fabric kit: no ads are served here.
package com.mopub.common;

import io.fabric.sdk.android.Kit;

public class MoPub extends Kit {
}
