// Stand-in for the Google Maps Marker.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    /**
     * These three calls do nothing here, unlike Google Maps.
     */
    public void showInfoWindow() {
    }

    public void hideInfoWindow() {
    }

    public void setVisible(boolean visible) {
    }
}
