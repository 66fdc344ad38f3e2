/*
 * Holds one map point (id, title, address and LatLng), filled from a Tencent POI or search
 * suggestion, so it can travel in a Parcel such as an Intent extra.
 */
package com.fenridor.uniplugin.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.lbssearch.httpresponse.Poi;
import com.tencent.lbssearch.object.result.SuggestionResultObject;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

public class MapPointBean implements Parcelable {
    public String id;
    public String title;
    public String address;
    public LatLng latLng;

    public MapPointBean() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(address);
        // LatLng is written as a nested Parcelable, so the reader needs its class loader.
        dest.writeParcelable(latLng, flags);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other corrupts every field that follows.
     */
    public MapPointBean(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.address = in.readString();
        this.latLng = in.readParcelable(LatLng.class.getClassLoader());
    }

    public static final Creator<MapPointBean> CREATOR = new Creator<MapPointBean>() {
        @Override
        public MapPointBean createFromParcel(Parcel source) {
            return new MapPointBean(source);
        }

        @Override
        public MapPointBean[] newArray(int size) {
            return new MapPointBean[size];
        }
    };

    public MapPointBean(Poi item) {

        this.id = item.id;
        this.title = item.title;
        this.address = item.address;
        this.latLng = item.latLng;
    }

    public MapPointBean(SuggestionResultObject.SuggestionData item) {
        this.id = item.id;
        this.title = item.title;
        this.address = item.address;
        this.latLng = item.latLng;
    }

}
