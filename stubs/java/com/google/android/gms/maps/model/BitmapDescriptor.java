// Stand-in for Google Maps (map renderer): a marker image; it only remembers where it came from (a drawable
// resource id or a Bitmap), nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final Object mSource;

    BitmapDescriptor(Object source) {
        mSource = source;
    }
}
