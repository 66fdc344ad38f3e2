/* Stand-in for Tencent's place-search service (its server cannot be had): the administrative area of a point. */
package com.tencent.lbssearch.httpresponse;

public class AdInfo {
    public String province;
    public String city;
    /** Empty in a city that has no districts. */
    public String district;
    public String adcode;
}
