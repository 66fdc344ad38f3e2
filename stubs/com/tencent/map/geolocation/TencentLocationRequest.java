/* Stand-in for Tencent's location SDK (it needs its native engine and Tencent's servers): what a request asks for. */
package com.tencent.map.geolocation;

public class TencentLocationRequest {
    /** Kept; the stand-in always names the administrative area of the fix. */
    private int requestLevel;

    private TencentLocationRequest() {
    }

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }

    public TencentLocationRequest setRequestLevel(int requestLevel) {
        this.requestLevel = requestLevel;
        return this;
    }
}
