/*
 * Gives JavaScript two ways to get a location from the Tencent location SDK. requestLocation asks
 * for one fix and answers with coordinates and address fields. requestLocationMap uses the fix to
 * open TencentMapActivity and answers later from onActivityResult with what that screen returns.
 * Both methods share the callback and listener fields, and each listener removes itself after its
 * first update, so every request is one-shot. Answers are JSON objects whose code field is
 * "success" or "fail".
 */
package com.fenridor.uniplugin.location;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.elvishew.xlog.XLog;
import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

/**
 * 腾讯原生定位
 */
public class GtLocationModule extends UniDestroyableModule {

    /**
     * Ties the map screen's result back to onActivityResult, which ignores any other request code.
     */
    private final static int REQUEST_CODE_LOCATION_MAP = 1322;
    private TencentLocationManager mLocationManager;
    private UniJSCallback callback;
    /** The latest request's listener, removed at destroy if no fix has come yet. */
    private TencentLocationListener mLocationListener;

    @UniJSMethod(uiThread = false)
    public void initLocation(){

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_LOCATION_MAP){
            JSONObject jsonObject = new JSONObject();
            // A cancelled map screen or missing data answers "fail" with an empty message.
            if (data != null && resultCode == Activity.RESULT_OK){
                jsonObject.put("code", "success");
                jsonObject.put("msg", "定位成功");
                String province = data.getStringExtra("province");
                String city = data.getStringExtra("city");
                String district = data.getStringExtra("district");
                String addressString = data.getStringExtra("addressString");
                // A missing coordinate defaults to 0 and becomes the string "0.0", whereas
                // requestLocation sends coordinates as numbers.
                String latitude = data.getDoubleExtra("latitude", 0) + "";
                String longitude = data.getDoubleExtra("longitude", 0) + "";
                String cityCode = data.getStringExtra("cityCode");

                jsonObject.put("province", province);
                jsonObject.put("city", city);
                jsonObject.put("district", district);
                jsonObject.put("address", addressString);
                jsonObject.put("latitude", latitude);
                jsonObject.put("longitude", longitude);
                jsonObject.put("cityCode", cityCode);
            }else {
                jsonObject.put("code", "fail");
                jsonObject.put("msg", "");
            }
            // The callback is null if this result arrives before any call has set one.
            if (this.callback != null){
                this.callback.invoke(jsonObject);
            }
        }

    }

    @UniJSMethod(uiThread = true)
    public void requestLocation(UniJSCallback callback){
        this.callback = callback;

        // 获取定位管理器单例
        mLocationManager = TencentLocationManager.getInstance(mUniSDKInstance.getContext());
        // 构造定位请求参数
        TencentLocationRequest request = TencentLocationRequest.create().setRequestLevel(3);
        // 设置定位监听
        mLocationManager.requestLocationUpdates(request, mLocationListener = new TencentLocationListener() {
            @Override
            public void onLocationChanged(TencentLocation location, int error, String reason) {
                XLog.e("onLocationChanged:" + error);
                JSONObject jsonObject = new JSONObject();
                // Any nonzero error is answered as "fail" with a GPS hint, and reason is not
                // passed on.
                if (error == 0) {
                    jsonObject.put("code", "success");
                    jsonObject.put("msg", "定位成功");
                    jsonObject.put("longitude", location.getLongitude());
                    jsonObject.put("latitude", location.getLatitude());
                    jsonObject.put("province", location.getProvince());
                    jsonObject.put("city", location.getCity());
                    jsonObject.put("town", location.getTown());
                    jsonObject.put("street", location.getStreet());
                    jsonObject.put("address", location.getAddress());
                    jsonObject.put("cityCode", location.getCityCode());

                } else {
                    jsonObject.put("code", "fail");
                    jsonObject.put("msg", "定位失败，请检查GPS服务是否开启");
                }
                // Removing the listener after the first update makes the request one-shot. Since
                // the callback is read from the field, a newer call's callback receives this
                // answer.
                mLocationManager.removeUpdates(this);
                GtLocationModule.this.callback.invoke(jsonObject);
            }

            /**
             * 卫星状态信息回调
             */
            @Override
            public void onStatusUpdate(String name, int status, String desc) {

            }
        });
    }

    // 请求定位（打开腾讯地图）
    @UniJSMethod(uiThread = true)
    public void requestLocationMap(UniJSCallback callback){
        this.callback = callback;

        // 获取定位管理器单例
        mLocationManager = TencentLocationManager.getInstance(mUniSDKInstance.getContext());
        // 构造定位请求参数
        TencentLocationRequest request = TencentLocationRequest.create().setRequestLevel(3);
        // 设置定位监听
        mLocationManager.requestLocationUpdates(request, mLocationListener = new TencentLocationListener() {
            @Override
            public void onLocationChanged(TencentLocation location, int error, String reason) {
                XLog.e("onLocationChanged:" + error);
                JSONObject jsonObject = new JSONObject();
                if (error == 0) {
                    // The context must be an Activity. The answer comes later through
                    // onActivityResult under REQUEST_CODE_LOCATION_MAP.
                    TencentMapActivity.newInstance((Activity) mUniSDKInstance.getContext(), location.getLatitude(), location.getLongitude(), REQUEST_CODE_LOCATION_MAP);

                } else {
                    jsonObject.put("code", "fail");
                    jsonObject.put("msg", "定位失败，请检查GPS服务是否开启");

                    GtLocationModule.this.callback.invoke(jsonObject);
                }
                // The listener is removed on both branches, so a second fix never opens another
                // map screen.
                mLocationManager.removeUpdates(this);
            }

            /**
             * 卫星状态信息回调
             */
            @Override
            public void onStatusUpdate(String name, int status, String desc) {

            }
        });
    }

    @Override
    public void destroy() {
        if (mLocationManager != null) {
            // Removes only the listener from the most recent request.
            mLocationManager.removeUpdates(mLocationListener);
        }
    }
}
