// Stand-in for the Google Maps camera update factory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return newCameraPosition(new CameraPosition(target, zoom, 0));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition current) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition current) {
                // Padding and the view's size play no part in this stub. The zoom is
                // log2(360/span), clamped to between 2 and 17. For example, a span of 45 degrees
                // gives zoom 3.
                double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                        bounds.northeast.longitude - bounds.southwest.longitude);
                float zoom = span <= 0 ? 17 : (float) Math.max(2, Math.min(17, Math.log(360 / span) / Math.log(2)));
                return new CameraPosition(bounds.getCenter(), zoom, current.tilt);
            }
        };
    }
}
