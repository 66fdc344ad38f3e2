/* Stand-in for Tencent's location SDK (it needs its native engine and Tencent's servers): distances, handed on to the platform. */
package com.tencent.map.geolocation;

import android.location.Location;

public class TencentLocationUtils {
    private TencentLocationUtils() {
    }

    /** Metres between two points on the earth. */
    public static double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, result);
        return result[0];
    }
}
