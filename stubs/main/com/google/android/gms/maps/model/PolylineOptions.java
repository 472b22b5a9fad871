/* Stand-in for Play services' line look (com.google.android.gms.maps.model). Width, colour, great-circle
 * drawing and drawing order only matter to a renderer, and the stand-in map renders nothing. */
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    public PolylineOptions width(float width) {
        return this;
    }

    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        return this;
    }

    public PolylineOptions zIndex(float zIndex) {
        return this;
    }
}
