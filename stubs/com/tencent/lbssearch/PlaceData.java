/*
 * Stand-in for Tencent's place-search service (its server cannot be had): the places that
 * geo2address and suggestion compute from, read from places.json beside this class (a few cities'
 * districts and places with coordinates). The location stand-in names the area of a fix with it.
 */
package com.tencent.lbssearch;

import android.location.Location;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class PlaceData {
    /** A point farther than this (metres) from every known place lies outside the data. */
    private static final double MAX_AREA_DISTANCE = 30000;
    private static PlaceData instance;

    /** Every district, and every place in them. */
    public final List<Area> areas = new ArrayList<>();
    public final List<Place> places = new ArrayList<>();

    /** A district, or a city that has no districts (district empty). */
    public static final class Area {
        public String province, city, district, adcode;
        public LatLng center;
        public final List<Place> places = new ArrayList<>();

        /** Province, city (unless the same) and district, the head of an address. */
        public String prefix() {
            return province + (city.equals(province) ? "" : city) + district;
        }
    }

    public static final class Place {
        public String id, title, street;
        public LatLng latLng;
        public Area area;

        public String address() {
            return area.prefix() + street;
        }
    }

    public static synchronized PlaceData get() {
        if (instance == null) instance = new PlaceData();
        return instance;
    }

    // places.json: [{province, city, areas: [{district, adcode, lat, lng, places: [[title, street, lat, lng]]}]}]
    private PlaceData() {
        try (InputStream in = PlaceData.class.getResourceAsStream("places.json")) {
            JSONArray cities = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int c = 0; c < cities.length(); c++) {
                JSONObject city = cities.getJSONObject(c);
                JSONArray cityAreas = city.getJSONArray("areas");
                for (int a = 0; a < cityAreas.length(); a++) {
                    JSONObject item = cityAreas.getJSONObject(a);
                    Area area = new Area();
                    area.province = city.getString("province");
                    area.city = city.getString("city");
                    area.district = item.getString("district");
                    area.adcode = item.getString("adcode");
                    area.center = new LatLng(item.getDouble("lat"), item.getDouble("lng"));
                    JSONArray list = item.getJSONArray("places");
                    for (int p = 0; p < list.length(); p++) {
                        JSONArray row = list.getJSONArray(p);
                        Place place = new Place();
                        place.id = area.adcode + "-" + (p + 1);
                        place.title = row.getString(0);
                        place.street = row.getString(1);
                        place.latLng = new LatLng(row.getDouble(2), row.getDouble(3));
                        place.area = area;
                        area.places.add(place);
                        places.add(place);
                    }
                    areas.add(area);
                }
            }
        } catch (IOException | JSONException | NullPointerException e) {
            throw new IllegalStateException("places.json unreadable", e);
        }
    }

    /** The area whose centre or place is nearest to the point, or null outside the data. */
    public Area areaAt(LatLng point) {
        Area best = null;
        double bestDistance = MAX_AREA_DISTANCE;
        for (Area area : areas) {
            double d = distance(point, area.center);
            if (d <= bestDistance) {
                bestDistance = d;
                best = area;
            }
            for (Place place : area.places) {
                d = distance(point, place.latLng);
                if (d <= bestDistance) {
                    bestDistance = d;
                    best = area;
                }
            }
        }
        return best;
    }

    /** The place of the area nearest to the point, or null when the area lists none. */
    public Place nearestPlace(Area area, LatLng point) {
        Place best = null;
        for (Place place : area.places) {
            if (best == null || distance(point, place.latLng) < distance(point, best.latLng)) best = place;
        }
        return best;
    }

    /** Metres between two points on the earth. */
    public static double distance(LatLng a, LatLng b) {
        float[] result = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result[0];
    }
}
