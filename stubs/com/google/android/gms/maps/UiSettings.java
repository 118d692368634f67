// Stand-in for the Google Maps UI settings: keeps the flags.
package com.google.android.gms.maps;

public class UiSettings {
    private boolean gestures = true, zoomControls = true, myLocationButton = true;

    public void setAllGesturesEnabled(boolean enabled) {
        gestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }
}
