/*
 * Provides map helpers over public fields: googleMap, mapView, apiClient and markers. Code outside
 * this class assigns those fields; only tag is set here. The helpers add markers, move the camera
 * while keeping the current zoom, ask the user to turn on location, and open the app's settings
 * screen. Most camera and marker helpers catch their exceptions, so calls made before googleMap is
 * set only print a stack trace. Lifecycle callbacks are forwarded to mapView, and onDestroy also
 * removes location updates and disconnects apiClient.
 */
package ir.sollavik.customer.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;

import ir.sollavik.customer.model.map.MapLocation;

public class MapFragment extends Fragment {
    public String tag;
    public GoogleMap googleMap;
    /**
     * Must be set before onResume, onPause, onLowMemory and onDestroy run, because each of them
     * calls it without a null check.
     */
    public MapView mapView;
    public GoogleApiClient apiClient;
    /**
     * Read only by addAllMarkers and must be set before it is called.
     */
    public ArrayList<MapLocation> markers;


    /**
     * Degrees of latitude that shiftCamera adds. 0.001° is roughly 111 m north.
     */
    private final double offset = 0.001;
    public Location lastLocation = null;

    /**
     * Draws the drawable at its intrinsic size into a new ARGB_8888 bitmap. Below API 21 the
     * drawable is wrapped and mutated first, so changing its bounds doesn't affect the shared
     * instance. Any exception, such as an unknown id or a drawable with no intrinsic size, returns
     * null.
     */
    public Bitmap getBitmapFromResource(Context context, int resId) {
        Bitmap bitmap = null;
        try {
            Drawable vectorDrawable = ContextCompat.getDrawable(context, resId);
            if (Build.VERSION.SDK_INT < 21) {
                vectorDrawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(vectorDrawable).mutate();
            }
            bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(),
                    vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            vectorDrawable.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Returns null when googleMap is unset or the add throws, so callers must check the result.
     */
    public Marker addMarker(MapLocation markerSetting) {
        Marker marker = null;
        try {
            marker = googleMap.addMarker(markerSetting.getMarkerOptions());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return marker;
    }

    /**
     * Checks the device against a high-accuracy request with a 30 s interval and 5 s fastest
     * interval. apiClient must be set, because it is passed straight to the settings check.
     */
    public void checkLocationSettings() {
        // Create the location request and set the interval request
        LocationRequest locationRequest = LocationRequest
                .create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(30000).setFastestInterval(5000);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);


        builder.setAlwaysShow(true); //this is the key ingredient,will prompt the user if the device's location isn't on.

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                // Only RESOLUTION_REQUIRED is handled. Success and settings that can't be changed
                // fall through without any action.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            status.startResolutionForResult(getActivity(), 1000);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }

    /**
     * Moves the camera to destination at the given integer zoom level, using the default animation
     * duration.
     */
    public void animateToZoom(int zoom, LatLng destination) {
        try {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(destination).zoom(zoom)
                    .build();

            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the current zoom and only changes the centre. A null latLng does nothing.
     */
    public void animateToLocation(LatLng latLng) {
        if (latLng != null) {
            try {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng).zoom(googleMap.getCameraPosition().zoom)
                        .build();

                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * speed is passed as the animation duration in milliseconds. animationCallback is told when
     * the move finishes or is cancelled.
     */
    public void animateToLocationWithCallback(LatLng latLng, int speed, GoogleMap.CancelableCallback animationCallback) {
        if (latLng != null) {
            try {
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng).zoom(googleMap.getCameraPosition().zoom)
                        .build();

                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), speed, animationCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Has no try block, so googleMap and markers must both be set. The returned Marker objects are
     * not kept.
     */
    public void addAllMarkers() {
        for (MapLocation location : markers) {
            googleMap.addMarker(location.getMarkerOptions());
        }
    }

    /**
     * Opens the system details screen for this app's package, which is where permissions can be
     * granted. It needs the fragment to be attached, because it reads the package name from
     * getActivity().
     */
    public void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public LatLng getCameraTarget() {
        return googleMap.getCameraPosition().target;
    }

    /**
     * Moves the camera centre north by offset over 400 ms. Example: a centre at latitude 35.700
     * ends at 35.701, with longitude and zoom unchanged. Both callbacks are empty.
     */
    public void shiftCamera() {
        LatLng center = googleMap.getCameraPosition().target;
        LatLng newCenter = new LatLng(center.latitude + offset, center.longitude);

        animateToLocationWithCallback(newCenter, 400, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = getClass().getSimpleName();
    }

    /**
     * MapView needs the host's lifecycle calls forwarded to it in order to work correctly. The
     * location updates a subclass asked for and its client end with the screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (apiClient != null) {
            // Removal passes this fragment as the listener, so it is only tried when the fragment
            // implements LocationListener. The client is disconnected after the removal so the
            // removal call can still use it.
            if (this instanceof LocationListener) LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, (LocationListener) this);
            apiClient.disconnect();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

}
