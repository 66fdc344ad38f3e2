/*
 * Lets the user pick a point on a Tencent map around a starting coordinate taken from the
 * launching intent, reverse-geocodes wherever the camera comes to rest, and returns that point's
 * coordinates and address fields as the activity result. Camera movement drives everything:
 * onCameraChange moves the centre marker and marks the camera as moving, and
 * onCameraChangeFinished records the centre, checks the distance limit and requests an address
 * plus up to five nearby POIs for the list. A list tap and a result from TencentMapSearchActivity
 * only move the camera, so the same geocode fills the fields. needRefreshPoi lets a list tap keep
 * the current list and the tapped item's address.
 */
package com.fenridor.uniplugin.location;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.lbssearch.TencentSearch;
import com.tencent.lbssearch.httpresponse.AdInfo;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.httpresponse.Poi;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.map.geolocation.TencentLocationUtils;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.SupportMapFragment;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class TencentMapActivity extends AppCompatActivity implements TencentMap.OnCameraChangeListener
{

    private TencentMap mTencentMap;
    /**
     * locationMarker stays on the starting coordinate; currentMarker follows the camera centre.
     */
    private Marker locationMarker, currentMarker;
    RecyclerView rvList;
    /**
     * Filled only by the geocode callback; onConfirm needs province, city and addressString all
     * non-empty.
     */
    private String province, city, district, cityCode, addressString;
    private LatLng locationLatLng, currentLatLng;

    private TencentSearch mTencentSearch;

    private final List<MapPointBean> dataSetPoint = new ArrayList<>();
    private MapSearchAdapter adapter;
    /**
     * Allowed distance from locationLatLng, compared with currentDistance; 0 when the extra is
     * absent.
     */
    private int rangeSize;
    private String toastString;
    View topView;
    /**
     * A list tap clears this and the next successful geocode sets it back, so exactly one geocode
     * after a tap keeps the list and the tapped address.
     */
    private boolean needRefreshPoi = true;
    private final int REQUESTCODE = 100;

    /**
     * Updated only when needLimitedRange is true, so it stays 0 when the limit is off.
     */
    private double currentDistance = 0;
    private boolean needLimitedRange;
    /**
     * True from onCameraChange until onCameraChangeFinished, which keeps confirm blocked while the
     * map is still moving.
     */
    private boolean isChangingStatus = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucentStatus(this);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        setContentView(R.layout.activity_tencent_map);
        rvList = findViewById(R.id.rv_list);
        topView = findViewById(R.id.view_top);
        initLocal();
        initListener();
        // Sizes the top spacer to the system status bar height, because the translucent status bar
        // lets the layout draw underneath it.
        new Handler().postDelayed(() -> {
            ViewGroup.LayoutParams layoutParams = topView.getLayoutParams();
            layoutParams.height = getStatusBarHeight();
            Log.i(">>>>>>>>>>>>>>>>", layoutParams.height + "");
            topView.setLayoutParams(layoutParams);
        }, 200);
    }

    private void initListener() {

        //返回按钮
        findViewById(R.id.iv_back).setOnClickListener(view -> finish());
        //重置按钮
        findViewById(R.id.ivReSet).setOnClickListener(view -> mTencentMap.moveCamera(CameraUpdateFactory.newLatLng(locationLatLng)));
        //搜索按钮
        findViewById(R.id.llSearch).setOnClickListener(view -> onSearchClick());
        //确定按钮
        findViewById(R.id.tv_right).setOnClickListener(view -> onConfirm());

    }

    private void initLocal() {

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        if (mapFragment == null) return;
        if (getIntent() == null) return;

        Intent intent = getIntent();
        // Missing coordinates fall back to 0,0.
        double latitude = intent.getDoubleExtra("latitude", 0);
        double longitude = intent.getDoubleExtra("longitude", 0);
        rangeSize = intent.getIntExtra("rangeSize", 0);
        // The range check stays on unless the caller passes false.
        needLimitedRange = intent.getBooleanExtra("needLimitedRange", true);
        locationLatLng = new LatLng(latitude, longitude);
        // The camera starts there, so a search before its first move reports centres on it.
        currentLatLng = locationLatLng;
        toastString = "当前选择的商户地址超出现场进件距离限制(" + rangeSize + "米)";
        mTencentMap = mapFragment.getMap();
        locationMarker = mTencentMap.addMarker(new MarkerOptions(locationLatLng));
        currentMarker = mTencentMap.addMarker(new MarkerOptions(locationLatLng));
        currentMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_tencent_location));
        locationMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_tencent_current));
        // Registered before the first moveCamera so that move reaches this activity's camera
        // callbacks like any later one.
        mTencentMap.setOnCameraChangeListener(this);
        // Zoom 15, with tilt and bearing 0.
        mTencentMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(locationLatLng, 15, 0, 0)));

        mTencentSearch = new TencentSearch(this);
        rvList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new MapSearchAdapter(dataSetPoint, new MapSearchAdapter.OnItemClick() {
            @Override
            public void onItemClick(@NonNull MapPointBean mapPointBean) {
                // After this tap, the geocode of the new centre updates province, city, district
                // and cityCode but leaves the list and this address alone.
                needRefreshPoi = false;
                addressString = mapPointBean.address;
                mTencentMap.moveCamera(CameraUpdateFactory.newLatLng(mapPointBean.latLng));
            }
        });
        rvList.setAdapter(adapter);
    }

    /**
     * Starts the picker with the range limit off, so onConfirm never compares distances for it.
     */
    public static void newInstance(@NonNull Activity context, double currentLat, double currentLon, int requestCode) {
        Intent intent = new Intent(context, TencentMapActivity.class);
        intent.putExtra("latitude", currentLat);
        intent.putExtra("longitude", currentLon);
        intent.putExtra("needLimitedRange", false);
        intent.putExtra("rangeSize", "");
        context.startActivityForResult(intent, requestCode);
    }

    private void onConfirm() {
        // Also false while the camera is moving or after a failed geocode, so those cases show the
        // same retry message.
        if (checkAddressInfo()) {

            if (needLimitedRange) {
                // With rangeSize 500 and a settled point 620 m away, the warning is shown and the
                // activity stays open.
                if (currentDistance > rangeSize) {
                    toast(toastString);
                    return;
                }

            }
            Intent intent = new Intent();
            intent.putExtra("latitude", currentLatLng.latitude);
            intent.putExtra("longitude", currentLatLng.longitude);
            intent.putExtra("province", province);
            intent.putExtra("city", city);
            // An empty district is replaced by a fixed placeholder, so the caller never receives
            // an empty value.
            intent.putExtra("district", TextUtils.isEmpty(district) ? "无" : district);
            intent.putExtra("addressString", addressString);
            intent.putExtra("cityCode", cityCode);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            toast("尚未获取到GPS数据，请稍后重试");
        }
    }

    private boolean checkAddressInfo() {
        // The non-short-circuit & evaluates every operand, which gives the same result as && here
        // because none has side effects.
        return !TextUtils.isEmpty(province)
                & !TextUtils.isEmpty(city) & !TextUtils.isEmpty(addressString) & currentLatLng != null & !isChangingStatus;
    }

    /**
     * cityCode and the coordinates are kept; confirm stays blocked until the next successful
     * geocode.
     */
    private void clearAddressInfo() {
        province = null;
        city = null;
        district = null;
        addressString = null;
    }

    /**
     * city may still be null before the first geocode; the search screen then uses its own default
     * region.
     */
    private void onSearchClick() {
        Intent intent = new Intent(this, TencentMapSearchActivity.class);
        intent.putExtra("latitude", currentLatLng.latitude);
        intent.putExtra("region", city);
        intent.putExtra("longitude", currentLatLng.longitude);
        startActivityForResult(intent, REQUESTCODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUESTCODE && resultCode == RESULT_OK) {
            if (data == null) return;
            MapPointBean searchPointBean = data.getParcelableExtra("MapPointBean");
            if (searchPointBean == null) return;
            // Only the camera moves here; the address fields arrive through
            // onCameraChangeFinished.
            mTencentMap.moveCamera(CameraUpdateFactory.newLatLng(searchPointBean.latLng));
        }
    }

    @Override
    public void onCameraChange(@NonNull CameraPosition cameraPosition) {
        currentMarker.setPosition(cameraPosition.target);
        isChangingStatus = true;
    }

    @Override
    public void onCameraChangeFinished(@NonNull CameraPosition cameraPosition) {
        isChangingStatus = false;
        // The out-of-range toast only warns and leaves the camera where it is; onConfirm repeats
        // the check before returning a result.
        currentLatLng = cameraPosition.target;

        if (needLimitedRange) {
            currentDistance = TencentLocationUtils.distanceBetween(locationLatLng.latitude, locationLatLng.longitude, currentLatLng.latitude, currentLatLng.longitude);
            if (currentDistance > rangeSize) {
                toast(toastString);
            }
        }


        // Reverse geocode of the centre with POIs within 1000 m, first page of five.
        Geo2AddressParam geo2AddressParam = new Geo2AddressParam()
                .getPoi(true).location(currentLatLng)
                .setPoiOptions(new Geo2AddressParam.PoiOptions().setRadius(1000).setPageSize(5).setPageIndex(1).setPolicy(1));
        mTencentSearch.geo2address(geo2AddressParam, new HttpResponseListener<BaseObject>() {
            @Override
            public void onFailure(int statusCode, String message, Throwable throwable) {
                // Empties the backing list, the selection and the address fields, so the new
                // point cannot be confirmed with the previous point's address.
                dataSetPoint.clear();
                adapter.clearCurrentChooseId();
                clearAddressInfo();
                toast("GPS数据获取失败，请重新选择地点");
            }

            @Override
            public void onSuccess(int statusCode, @Nullable BaseObject baseObject) {
                // Only a normal camera move replaces the list and drops the selection; after a
                // list tap both stay.
                if (needRefreshPoi) {
                    dataSetPoint.clear();
                    adapter.clearCurrentChooseId();
                }

                if (baseObject == null) return;
                Geo2AddressResultObject geo2AddressResultObject = (Geo2AddressResultObject) baseObject;
                AdInfo adInfo = geo2AddressResultObject.result.ad_info;
                province = adInfo.province;
                city = adInfo.city;
                district = adInfo.district;
                cityCode = adInfo.adcode;
                if (needRefreshPoi) {
                    addressString = geo2AddressResultObject.result.address;
                }

                // Resets the flag so later moves refresh normally, and skips rebuilding the POI
                // list.
                if (!needRefreshPoi) {
                    needRefreshPoi = true;
                    return;
                }
                for (Poi poi : geo2AddressResultObject.result.pois) {
                    dataSetPoint.add(new MapPointBean(poi));
                }
                adapter.notifyDataSetChanged();
            }
        });

    }

    public void onDestroy() {
        super.onDestroy();
        // The map is null when initLocal returned before creating it.
        if (mTencentMap != null) {
            mTencentMap.clearAllOverlays();
        }
    }

    public void toast(String toastString) {
        Toast.makeText(this, toastString, Toast.LENGTH_SHORT).show();
    }

    private int getStatusBarHeight() {
        // Reads the platform's status_bar_height dimension in pixels.
        Resources system = Resources.getSystem();
        int resourceId = system.getIdentifier("status_bar_height", "dimen", "android");
        return system.getDimensionPixelSize(resourceId);
    }
}
