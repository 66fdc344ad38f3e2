/* Stand-in for Tencent's map SDK (its renderer needs a native engine and a key): how a marker is added. */
package com.tencent.tencentmap.mapsdk.maps.model;

public class MarkerOptions {
    final LatLng position;

    public MarkerOptions(LatLng position) {
        this.position = position;
    }
}
