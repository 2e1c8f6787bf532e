/*
 * Plain stand-in for the Google Maps map fragment (stubs/): a map is drawn only through the Google
 * Play services app, which no machine here has. Its view is a plain solid-colour view, and it
 * hands its GoogleMap stand-in to the callback once that view exists.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();
    private OnMapReadyCallback mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xA5, 0xD6, 0xA7));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        handOverMap();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Only the latest callback is kept here; Google Maps calls every callback passed.
        mCallback = callback;
        handOverMap();
    }

    private void handOverMap() {
        final OnMapReadyCallback callback = mCallback;
        if (callback != null && getView() != null) {
            mCallback = null;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(mMap);
                }
            });
        }
    }
}
