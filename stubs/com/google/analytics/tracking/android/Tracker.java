// Stand-in for Google Analytics v2 Tracker: analytics sends nothing here.
package com.google.analytics.tracking.android;

public class Tracker {
    public void trackEvent(String category, String action, String label, Long value) {
    }

    public void trackException(String description, boolean fatal) {
    }

    public void setCustomDimension(int index, String value) {
    }

    public void trackView() {
    }
}
