/* Stand-in for Tencent's map SDK (its renderer needs a native engine and a key): the map's state, a camera and markers,
 * drawn by the plain view of SupportMapFragment. A camera move, from moveCamera or from dragging the
 * view, is reported to the camera listener on the main thread, as the renderer reports it after
 * drawing the frame.
 */
package com.tencent.tencentmap.mapsdk.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class TencentMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition cameraPosition);

        void onCameraChangeFinished(CameraPosition cameraPosition);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    final List<Marker> markers = new ArrayList<>();
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10, 0, 0);
    private OnCameraChangeListener cameraListener;
    View view;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::redraw);
        markers.add(marker);
        redraw();
        return marker;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        redraw();
        CameraPosition moved = camera;
        handler.post(() -> {
            if (cameraListener == null) return;
            cameraListener.onCameraChange(moved);
            cameraListener.onCameraChangeFinished(moved);
        });
    }

    public void clearAllOverlays() {
        markers.clear();
        redraw();
    }

    /** A drag of the view by (dx, dy) pixels; finished at the end of the gesture. */
    void dragBy(float dx, float dy, boolean finished) {
        if (dx != 0 || dy != 0) {
            double metresPerPixel = 156543.034 * Math.cos(Math.toRadians(camera.target.latitude)) / Math.pow(2, camera.zoom);
            double lat = camera.target.latitude + dy * metresPerPixel / 111320;
            double lng = camera.target.longitude - dx * metresPerPixel / (111320 * Math.cos(Math.toRadians(camera.target.latitude)));
            camera = new CameraPosition(new LatLng(lat, lng), camera.zoom, camera.tilt, camera.bearing);
            redraw();
            if (cameraListener != null) cameraListener.onCameraChange(camera);
        }
        if (finished && cameraListener != null) cameraListener.onCameraChangeFinished(camera);
    }

    private void redraw() {
        if (view != null) view.invalidate();
    }
}
