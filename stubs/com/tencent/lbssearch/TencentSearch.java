/*
 * Stand-in for Tencent's place-search service (its server cannot be had): a small working
 * replacement answering from the places in places.json (see PlaceData). The answer is computed at
 * once and handed to the listener on the main thread, as the service's answer arrives there.
 */
package com.tencent.lbssearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.lbssearch.httpresponse.HttpResponseListener;
import com.tencent.lbssearch.httpresponse.Poi;
import com.tencent.lbssearch.object.param.Geo2AddressParam;
import com.tencent.lbssearch.object.param.SuggestionParam;
import com.tencent.lbssearch.object.result.Geo2AddressResultObject;
import com.tencent.lbssearch.object.result.SuggestionResultObject;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TencentSearch {
    private static final int STATUS_OK = 200;
    private static final int STATUS_BAD_REQUEST = 400;
    private static final int STATUS_NOT_FOUND = 404;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public TencentSearch(Context context) {
    }

    /**
     * The administrative area and address of the point and, with getPoi, the places within the
     * radius, nearest first, one page of them. Fails for a point outside the places data.
     */
    public void geo2address(Geo2AddressParam param, HttpResponseListener<? super Geo2AddressResultObject> listener) {
        PlaceData data = PlaceData.get();
        PlaceData.Area area = param.location == null ? null : data.areaAt(param.location);
        if (area == null) {
            handler.post(() -> listener.onFailure(STATUS_NOT_FOUND, "no address known for this location", null));
            return;
        }
        Geo2AddressResultObject answer = new Geo2AddressResultObject();
        answer.result.ad_info.province = area.province;
        answer.result.ad_info.city = area.city;
        answer.result.ad_info.district = area.district;
        answer.result.ad_info.adcode = area.adcode;
        PlaceData.Place nearest = data.nearestPlace(area, param.location);
        answer.result.address = nearest == null ? area.prefix() : nearest.address();
        if (param.getPoi) {
            List<PlaceData.Place> near = new ArrayList<>();
            for (PlaceData.Place place : data.places) {
                if (PlaceData.distance(param.location, place.latLng) <= param.poiOptions.radius) near.add(place);
            }
            near.sort(Comparator.comparingDouble(place -> PlaceData.distance(param.location, place.latLng)));
            for (PlaceData.Place place : page(near, param.poiOptions.pageIndex, param.poiOptions.pageSize)) {
                Poi poi = new Poi();
                poi.id = place.id;
                poi.title = place.title;
                poi.address = place.address();
                poi.latLng = place.latLng;
                answer.result.pois.add(poi);
            }
        }
        handler.post(() -> listener.onSuccess(STATUS_OK, answer));
    }

    /**
     * The places and districts whose name holds the keyword: those in the region first (only
     * those with regionFix), then nearest to the location first, one page of them.
     */
    public void suggestion(SuggestionParam param, HttpResponseListener<? super SuggestionResultObject> listener) {
        if (TextUtils.isEmpty(param.keyword)) {
            handler.post(() -> listener.onFailure(STATUS_BAD_REQUEST, "keyword is empty", null));
            return;
        }
        List<SuggestionResultObject.SuggestionData> inRegion = new ArrayList<>();
        List<SuggestionResultObject.SuggestionData> others = new ArrayList<>();
        for (PlaceData.Area area : PlaceData.get().areas) {
            boolean regional = !TextUtils.isEmpty(param.region) && area.city.startsWith(param.region);
            if (param.regionFix && !regional) continue;
            List<SuggestionResultObject.SuggestionData> found = regional ? inRegion : others;
            String areaName = TextUtils.isEmpty(area.district) ? area.city : area.district;
            if (areaName.contains(param.keyword)) {
                found.add(suggestion(area.adcode, areaName, area.prefix(), area.center));
            }
            for (PlaceData.Place place : area.places) {
                if (place.title.contains(param.keyword)) {
                    found.add(suggestion(place.id, place.title, place.address(), place.latLng));
                }
            }
        }
        if (param.location != null) {
            Comparator<SuggestionResultObject.SuggestionData> nearestFirst = Comparator.comparingDouble(item -> PlaceData.distance(param.location, item.latLng));
            inRegion.sort(nearestFirst);
            others.sort(nearestFirst);
        }
        inRegion.addAll(others);
        SuggestionResultObject answer = new SuggestionResultObject();
        answer.data.addAll(page(inRegion, param.pageIndex, param.pageSize));
        handler.post(() -> listener.onSuccess(STATUS_OK, answer));
    }

    private static SuggestionResultObject.SuggestionData suggestion(String id, String title, String address, LatLng latLng) {
        SuggestionResultObject.SuggestionData item = new SuggestionResultObject.SuggestionData();
        item.id = id;
        item.title = title;
        item.address = address;
        item.latLng = latLng;
        return item;
    }

    /** Page pageIndex (from 1) of pageSize items. */
    private static <T> List<T> page(List<T> items, int pageIndex, int pageSize) {
        int from = Math.max(0, (pageIndex - 1) * pageSize);
        return from >= items.size() ? new ArrayList<>() : items.subList(from, Math.min(items.size(), from + pageSize));
    }
}
