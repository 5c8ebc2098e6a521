// A plain stand-in for Google Maps' BitmapDescriptor for this app: the drawable resource it was made from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
