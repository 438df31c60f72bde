/* Stand-in for Google Play services' GoogleMap: no map is drawn. It keeps a camera position that
   moveCamera sets at once and animateCamera reaches after the given time (in between, the position
   lies on the way), and it tells the camera listeners on the main thread as the real map does:
   onCameraMoveStarted when a move starts, then at its end the animation's callback (onFinish, or
   onCancel when another move cuts in) and onCameraIdle, which is told only once no newer move is
   under way. Markers are accepted but not drawn. The my-location button is the MapView's view id 2. */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    private static final int DEFAULT_ANIMATION_MS = 300;

    private final MapView view;
    private CameraPosition position = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private CameraPosition from;
    private CameraPosition to;
    private long startTime;
    private int duration;
    private CancelableCallback callback;
    private Runnable arrival;
    private int moves;

    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public CameraPosition getCameraPosition() {
        CameraPosition now = current();
        return new CameraPosition.Builder()
                .target(new LatLng(now.target.latitude, now.target.longitude)).zoom(now.zoom).build();
    }

    public void moveCamera(CameraUpdate update) {
        stopAnimation();
        position = update.position;
        final int move = ++moves;
        post(new Runnable() {
            @Override
            public void run() {
                moveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                if (move == moves) idle();
            }
        }, 0);
    }

    public void animateCamera(CameraUpdate update) {
        animate(update, DEFAULT_ANIMATION_MS, null, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        animate(update, durationMs, callback, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) throw new IllegalArgumentException("no position");
        return new Marker(options);
    }

    public void setMyLocationEnabled(boolean enabled) {
        view.showMyLocationButton(enabled);
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    /** The my-location button: unless the listener consumes the click, the camera goes to the device's last known location. */
    void myLocationButtonClicked() {
        if (myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick()) return;
        Location here = lastKnownLocation(view.getContext());
        if (here == null) return;
        CameraPosition target = new CameraPosition.Builder()
                .target(new LatLng(here.getLatitude(), here.getLongitude())).zoom(current().zoom).build();
        animate(CameraUpdateFactory.newCameraPosition(target), DEFAULT_ANIMATION_MS, null,
                OnCameraMoveStartedListener.REASON_API_ANIMATION);
    }

    private void animate(CameraUpdate update, int durationMs, CancelableCallback callback, final int reason) {
        stopAnimation();
        from = position;
        to = update.position;
        startTime = SystemClock.uptimeMillis();
        duration = Math.max(durationMs, 0);
        this.callback = callback;
        final int move = ++moves;
        post(new Runnable() {
            @Override
            public void run() {
                moveStarted(reason);
            }
        }, 0);
        arrival = new Runnable() {
            @Override
            public void run() {
                position = to;
                from = null;
                to = null;
                arrival = null;
                CancelableCallback finished = GoogleMap.this.callback;
                GoogleMap.this.callback = null;
                if (finished != null) finished.onFinish();
                if (move == moves) idle();
            }
        };
        post(arrival, duration);
    }

    /** A new move cuts in: the camera stays where the animation had got to, and its callback is told onCancel. */
    private void stopAnimation() {
        if (arrival == null) return;
        position = current();
        view.handler.removeCallbacks(arrival);
        arrival = null;
        from = null;
        to = null;
        final CancelableCallback cancelled = callback;
        callback = null;
        if (cancelled != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    cancelled.onCancel();
                }
            }, 0);
        }
    }

    private CameraPosition current() {
        if (to == null) return position;
        long elapsed = SystemClock.uptimeMillis() - startTime;
        if (elapsed >= duration) return to;
        float f = elapsed / (float) duration;
        return new CameraPosition.Builder()
                .target(new LatLng(from.target.latitude + (to.target.latitude - from.target.latitude) * f,
                        from.target.longitude + (to.target.longitude - from.target.longitude) * f))
                .zoom(from.zoom + (to.zoom - from.zoom) * f)
                .build();
    }

    private void moveStarted(int reason) {
        if (cameraMoveStartedListener != null) cameraMoveStartedListener.onCameraMoveStarted(reason);
    }

    private void idle() {
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    private void post(Runnable runnable, long delayMs) {
        if (!view.destroyed) view.handler.postDelayed(runnable, delayMs);
    }

    /** The my-location layer's location: the fused location's last known one. */
    private static Location lastKnownLocation(Context context) {
        return LocationServices.FusedLocationApi.getLastLocation(new GoogleApiClient.Builder(context).build());
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }
}
