/* Stand-in for Google Play services' MapView: no map is drawn. onCreate puts in the map's controls
   the app looks up by view id: a RelativeLayout holding a view with id 1 and the my-location button,
   an ImageView with id 2 (shown by GoogleMap.setMyLocationEnabled(true), top right, with
   RelativeLayout.LayoutParams). getMapAsync posts onMapReady on the main thread. onDestroy drops
   whatever the map still had to tell. */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class MapView extends FrameLayout {
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean destroyed;
    private GoogleMap map;
    private ImageView myLocationButton;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (myLocationButton != null) return;
        Context context = getContext();
        float density = getResources().getDisplayMetrics().density;
        int size = Math.round(48 * density);
        int margin = Math.round(12 * density);

        RelativeLayout controls = new RelativeLayout(context);
        View first = new View(context);
        first.setId(1);
        controls.addView(first, new RelativeLayout.LayoutParams(0, 0));

        myLocationButton = new ImageView(context);
        myLocationButton.setId(2);
        myLocationButton.setVisibility(GONE);
        myLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map().myLocationButtonClicked();
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(margin, margin, margin, margin);
        controls.addView(myLocationButton, params);

        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (destroyed) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map());
            }
        });
    }

    public void onResume() {
        // nothing is drawn, so there is nothing to resume
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    GoogleMap map() {
        if (map == null) map = new GoogleMap(this);
        return map;
    }

    void showMyLocationButton(boolean show) {
        if (myLocationButton != null) myLocationButton.setVisibility(show ? VISIBLE : GONE);
    }
}
