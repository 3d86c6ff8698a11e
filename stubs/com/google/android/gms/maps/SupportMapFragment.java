// Stand-in for Google Maps' SupportMapFragment (the Play services app that draws the map is not here): a fragment whose view is a plain FrameLayout that its GoogleMap stand-in draws markers on.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap(this);
    private final List<OnMapReadyCallback> mCallbacks = new ArrayList<>();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext()) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
                mMap.draw(canvas);
            }
        };
        mMap.attach(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverMap();
    }

    // The map is handed over, on the main looper, once the fragment has its view.
    public void getMapAsync(OnMapReadyCallback callback) {
        mCallbacks.add(callback);
        if (getView() != null) {
            deliverMap();
        }
    }

    private void deliverMap() {
        if (mCallbacks.isEmpty()) {
            return;
        }
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            List<OnMapReadyCallback> callbacks = new ArrayList<>(mCallbacks);
            mCallbacks.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(mMap);
            }
        });
    }
}
