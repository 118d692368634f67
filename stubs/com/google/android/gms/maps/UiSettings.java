// Stand-in for the Google Maps UI settings: the blank map has no controls or gestures to set.
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * Does nothing here, unlike Google Maps, which applies these settings.
     */
    public void setAllGesturesEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
