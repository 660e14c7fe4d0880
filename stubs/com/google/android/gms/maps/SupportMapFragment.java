/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Play services maps), which
 * no registry serves: a support Fragment, made with newInstance() or declared in a layout, that
 * shows a GoogleMap (the stand-in draws nothing). getMapAsync hands the map over on the main thread
 * once the fragment's view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<>();
    private GoogleMap mMap;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mMap == null) {
            mMap = new GoogleMap(view);
        }
        deliverMap();
    }

    /**
     * There is no main-thread check, unlike SupportMapFragment, whose getMapAsync throws
     * IllegalStateException off the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mPendingCallbacks.add(callback);
        if (mMap != null) {
            deliverMap();
        }
    }

    private void deliverMap() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<OnMapReadyCallback> callbacks = new ArrayList<>(mPendingCallbacks);
                mPendingCallbacks.clear();
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(mMap);
                }
            }
        });
    }
}
