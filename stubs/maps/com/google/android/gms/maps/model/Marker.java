// A plain stand-in for Google Maps' Marker for this app: keeps what the map would draw.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng position;
    private boolean visible;
    private boolean infoWindowShown;
    private final String title;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.position;
        visible = options.visible;
        title = options.title;
        icon = options.icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible)
            infoWindowShown = false;
    }

    public boolean isVisible() {
        return visible;
    }

    public void showInfoWindow() {
        if (visible)
            infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public String getTitle() {
        return title;
    }

    /** The drawable the marker's icon was made from (0 when it has the default icon). */
    public int getIconResourceId() {
        return icon == null ? 0 : icon.resourceId;
    }
}
