/* Stand-in for Tencent's map SDK (its renderer needs a native engine and a key): a marker on the map view. */
package com.tencent.tencentmap.mapsdk.maps.model;

public class Marker {
    private final Runnable onChange;
    private LatLng position;
    private BitmapDescriptor icon;

    /** onChange redraws the map. */
    public Marker(MarkerOptions options, Runnable onChange) {
        this.position = options.position;
        this.onChange = onChange;
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.run();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        onChange.run();
    }
}
