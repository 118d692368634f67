// Stand-in for the Fabric SDK: crash and ad kits report nothing here.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {}

    public static Fabric with(Context context, Kit... kits) {
        // Kits aren't started here.
        return new Fabric();
    }
}
