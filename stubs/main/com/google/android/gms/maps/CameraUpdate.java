/* Stand-in for Play services' camera move (com.google.android.gms.maps): the bounds to show. The padding
 * only matters to a renderer, and the stand-in map renders nothing. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLngBounds bounds;

    CameraUpdate(LatLngBounds bounds) {
        this.bounds = bounds;
    }
}
