/* Stand-in for Play services' map (com.google.android.gms.maps): it renders nothing, but keeps the lines
 * drawn on it and the bounds the camera was moved to, so that the track shown can be checked. */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final List<Polyline> polylines = new ArrayList<>();
    private LatLngBounds cameraBounds;

    GoogleMap() {
    }

    /** There is no location layer to show on a map that renders nothing. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    /** With nothing to render, the map has loaded as soon as the caller returns to the main loop. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline();
        polylines.add(line);
        return line;
    }

    public void moveCamera(CameraUpdate update) {
        cameraBounds = update.bounds;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public LatLngBounds getCameraBounds() {
        return cameraBounds;
    }
}
