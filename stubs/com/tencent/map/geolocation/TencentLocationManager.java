/*
 * Stand-in for Tencent's location SDK (it needs its native engine and Tencent's servers): a device
 * stand-in. A request is answered on the main thread with the newest fix of the platform's own
 * LocationManager, named after the nearest area of the place-search stand-in's data, or with
 * ERROR_NO_FIX when the platform has none (or no permission to give it).
 */
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.tencent.lbssearch.PlaceData;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.util.HashSet;
import java.util.Set;

public class TencentLocationManager {
    private static final int ERROR_NO_FIX = 404;
    private static TencentLocationManager instance;

    private final Context context;
    private final LocationManager platform;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<TencentLocationListener> listeners = new HashSet<>();

    private TencentLocationManager(Context context) {
        this.context = context;
        platform = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** One manager for the application. */
    public static synchronized TencentLocationManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) instance = new TencentLocationManager(context.getApplicationContext());
        return instance;
    }

    /** Answers once, unless removeUpdates comes first. */
    public int requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener) {
        listeners.add(listener);
        handler.post(() -> {
            if (!listeners.remove(listener)) return;
            Location fix = newestFix();
            if (fix == null) {
                listener.onLocationChanged(null, ERROR_NO_FIX, "no location fix");
            } else {
                listener.onLocationChanged(named(fix), 0, "ok");
            }
        });
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        listeners.remove(listener);
    }

    private Location newestFix() {
        Location newest = null;
        try {
            for (String provider : platform.getProviders(true)) {
                Location fix = platform.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) newest = fix;
            }
        } catch (SecurityException e) {
            return null;
        }
        return newest;
    }

    private static TencentLocation named(Location fix) {
        LatLng point = new LatLng(fix.getLatitude(), fix.getLongitude());
        PlaceData data = PlaceData.get();
        PlaceData.Area area = data.areaAt(point);
        if (area == null) {
            return new TencentLocation(point.latitude, point.longitude, "", "", "", "", "", "");
        }
        PlaceData.Place place = data.nearestPlace(area, point);
        // a city's code is its districts' code with the last two digits 00
        return new TencentLocation(point.latitude, point.longitude, area.province, area.city, "",
                place == null ? "" : place.street, place == null ? area.prefix() : place.address(),
                area.adcode.substring(0, 4) + "00");
    }
}
