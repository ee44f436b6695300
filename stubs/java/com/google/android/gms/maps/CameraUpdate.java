// Stand-in for Google Maps (map renderer): a camera change, applied to the current position by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    private final CameraPosition mTarget;

    CameraUpdate(CameraPosition target) {
        mTarget = target;
    }

    /** Target and zoom change; tilt and bearing stay as they are. */
    CameraPosition apply(CameraPosition current) {
        return new CameraPosition(mTarget.target, mTarget.zoom, current.tilt, current.bearing);
    }
}
