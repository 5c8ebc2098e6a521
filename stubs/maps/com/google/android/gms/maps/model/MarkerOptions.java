// A plain stand-in for Google Maps' MarkerOptions for this app.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    boolean visible = true;
    boolean draggable;
    String title;
    BitmapDescriptor icon;

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }
}
