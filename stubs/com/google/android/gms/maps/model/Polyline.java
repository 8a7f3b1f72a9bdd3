// Stand-in for the Google Maps SDK: a line on a map; remove() takes it off the map's list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final int color;
    private final List<Polyline> polylines;

    public Polyline(PolylineOptions options, List<Polyline> polylines) {
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.polylines = polylines;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public void remove() {
        polylines.remove(this);
    }
}
