/* Stand-in for Tencent's map SDK (its renderer needs a native engine and a key): a marker icon, an image resource. */
package com.tencent.tencentmap.mapsdk.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDescriptor {
    private final int resId;
    private Bitmap bitmap;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }

    /** The icon's image, decoded on first use. */
    public Bitmap getBitmap(Resources resources) {
        if (bitmap == null) bitmap = BitmapFactory.decodeResource(resources, resId);
        return bitmap;
    }
}
