/* Stand-in for Tencent's map SDK (its renderer needs a native engine and a key): the map fragment, showing a plain view
 * (a background and the markers' icons around the camera target) that pans when dragged.
 */
package com.tencent.tencentmap.mapsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;

public class SupportMapFragment extends Fragment {
    private TencentMap map;

    public TencentMap getMap() {
        if (map == null) map = new TencentMap();
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapView view = new MapView(inflater.getContext(), getMap());
        getMap().view = view;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getMap().view = null;
    }

    private static class MapView extends View {
        private final TencentMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float lastX, lastY;

        MapView(Context context, TencentMap map) {
            super(context);
            this.map = map;
            setBackgroundColor(0xFFEDEAE2);
        }

        /**
         * Draws flat and north-up from the zoom alone, ignoring tilt and bearing, which the real
         * renderer applies; no map tiles are drawn, only the markers.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            LatLng target = map.camera.target;
            double metresPerPixel = 156543.034 * Math.cos(Math.toRadians(target.latitude)) / Math.pow(2, map.camera.zoom);
            for (Marker marker : map.markers) {
                LatLng p = marker.getPosition();
                float x = getWidth() / 2f + (float) ((p.longitude - target.longitude) * 111320 * Math.cos(Math.toRadians(target.latitude)) / metresPerPixel);
                float y = getHeight() / 2f - (float) ((p.latitude - target.latitude) * 111320 / metresPerPixel);
                Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap(getResources());
                if (icon != null) {
                    canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), paint);
                } else {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(x, y, 12, paint);
                }
            }
        }

        /**
         * Only a drag pans the camera; pinch zoom and rotation do nothing here, unlike the real
         * map.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    map.dragBy(event.getX() - lastX, event.getY() - lastY, false);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    map.dragBy(event.getX() - lastX, event.getY() - lastY, true);
                    break;
                default:
                    return false;
            }
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
    }
}
