/*
 * Plain stand-in for Google Maps (stubs/): it draws nothing. It keeps the camera target, zoom,
 * markers and click listener, where a run can read them and tap the map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    private LatLng mCameraTarget;
    private float mZoom;
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private OnMapClickListener mOnMapClickListener;

    public void moveCamera(CameraUpdate update) {
        if (update.mTarget != null) {
            mCameraTarget = update.mTarget;
        }
        if (update.mZoom != null) {
            mZoom = update.mZoom;
        }
    }

    /**
     * Jumps at once here; Google Maps moves the camera over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public LatLng getCameraTarget() {
        return mCameraTarget;
    }

    public float getZoom() {
        return mZoom;
    }

    public List<MarkerOptions> getMarkers() {
        return mMarkers;
    }

    /**
     * Taps the map at the given point.
     */
    public void click(LatLng point) {
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(point);
        }
    }

    public interface OnMapClickListener {

        void onMapClick(LatLng latLng);
    }
}
