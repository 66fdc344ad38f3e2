/* Stand-in for Tencent's place-search service (its server cannot be had): the answer of geo2address. */
package com.tencent.lbssearch.object.result;

import com.tencent.lbssearch.httpresponse.AdInfo;
import com.tencent.lbssearch.httpresponse.BaseObject;
import com.tencent.lbssearch.httpresponse.Poi;

import java.util.ArrayList;
import java.util.List;

public class Geo2AddressResultObject extends BaseObject {
    public AddressResult result = new AddressResult();

    public static class AddressResult {
        public String address;
        public AdInfo ad_info = new AdInfo();
        public List<Poi> pois = new ArrayList<>();
    }
}
