/* Stand-in for Tencent's location SDK (it needs its native engine and Tencent's servers): receives fixes; error 0 is a fix. */
package com.tencent.map.geolocation;

public interface TencentLocationListener {
    void onLocationChanged(TencentLocation location, int error, String reason);

    void onStatusUpdate(String name, int status, String desc);
}
