/* Stand-in for Tencent's location SDK (it needs its native engine and Tencent's servers): a fix with the names of its
 * administrative area (town is empty: the places data holds no towns).
 */
package com.tencent.map.geolocation;

public class TencentLocation {
    private final double latitude, longitude;
    private final String province, city, town, street, address, cityCode;

    TencentLocation(double latitude, double longitude, String province, String city, String town,
                    String street, String address, String cityCode) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.province = province;
        this.city = city;
        this.town = town;
        this.street = street;
        this.address = address;
        this.cityCode = cityCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getTown() {
        return town;
    }

    public String getStreet() {
        return street;
    }

    public String getAddress() {
        return address;
    }

    public String getCityCode() {
        return cityCode;
    }
}
