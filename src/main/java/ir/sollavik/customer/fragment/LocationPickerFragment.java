/*
 * Hosts a Google map on which the user picks an origin and then a destination by centring the map
 * under a pointer image and tapping it, and reports each pick to an OnPointSelectedListener. Setup
 * checks the fine-location permission before building the map, and a grant arriving in
 * onRequestPermissionsResult re-enters initMap. Once the map is ready it centres on a fixed
 * default point and connects a GoogleApiClient. Its onConnected moves the camera to the last known
 * fix or, lacking one, starts updates whose first result does the move. originMode decides whether
 * a pointer tap places the origin or the destination marker, and the show and return picker
 * methods switch that mode and bring the pointer back.
 */
package ir.sollavik.customer.fragment;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ir.sollavik.customer.R;
import ir.sollavik.customer.Utils.G;
import ir.sollavik.customer.model.map.MapLocation;

import java.util.ArrayList;

public class LocationPickerFragment extends MapFragment implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Centre-screen image the user taps to drop the current point; it is hidden once a marker is
     * placed and made visible again by showOriginPicker and showDestinationPicker.
     */
    private ImageView pointerView;
    /**
     * The map's own my-location button, reached through the view tree in setupView so its icon and
     * its position in setBottomMargin can be changed.
     */
    private ImageView locationButton;
    private OnMapReadyListener mapReadyListener;
    private LatLng originLatLng;
    private LatLng destinationLatLng;
    private Marker originMarker;
    private Marker destinationMarker;
    /**
     * True while a pointer tap should set the origin; showDestinationPicker sets it false and
     * showOriginPicker sets it true again.
     */
    private boolean originMode   = true;
    /**
     * When false, setOriginLocation adds no marker and keeps the old originLatLng, but it still
     * notifies the listener, passing false as focusable.
     */
    private boolean originEnabled      = true;
    private boolean destinationEnabled = true;
    private OnPointSelectedListener pickListener;

    /**
     * Set by the first onLocationChanged that moves the camera, so later updates no longer
     * recentre the map.
     */
    private boolean locationReceived;
    /**
     * Built only when onConnected finds no last known location.
     */
    private LocationRequest                 locationRequest;
    private MapLocation                     originHolder;
    private MapLocation                     destinationHolder;
    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener;
    private GoogleMap.OnCameraIdleListener        cameraIdleListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map, container, false);
        setupView(root, savedInstanceState);
        return root;
    }

    /**
     * The permission check here decides whether the map is built now or only after
     * onRequestPermissionsResult reports a grant.
     */
    private void setupView(View root, Bundle savedInstanceState) {
        mapView = (MapView) root.findViewById(R.id.mapView);
        // A MapView must receive onCreate with the saved state before its other lifecycle calls.
        mapView.onCreate(savedInstanceState);

        pointerView = (ImageView) root.findViewById(R.id.imgPointer);
        pointerView.setOnClickListener(this);

        if (ActivityCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            initMap();
        }

        // the map's built-in my-location button, found by its view ids
        View locationButtonContainer = (View) root.findViewById(Integer.parseInt("1")).getParent();
        locationButton = (ImageView) locationButtonContainer.findViewById(Integer.parseInt("2"));
        // Replaces the built-in button's icon with this app's selector drawable.
        locationButton.setImageResource(R.drawable.ic_location_button_selector);
    }

    /**
     * Resumes the MapView, initialises the maps library and obtains the GoogleMap asynchronously.
     * The callback checks the permission again and, if it is missing, asks once more instead of
     * enabling the my-location layer.
     */
    @SuppressLint("MissingPermission")
    private void initMap() {
        // A detached fragment has no activity context for MapsInitializer or the permission check.
        if (getActivity()==null) return;
        mapView.onResume();

        try {
            // A failure here is only printed, and getMapAsync still runs.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                if (ActivityCompat.checkSelfPermission(getActivity(),
                        android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestLocationPermission();
                } else {
                    googleMap.setMyLocationEnabled(true);
                    googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                        @Override
                        public boolean onMyLocationButtonClick() {
                            connectLocationClient();
                            // Returning false lets the map also perform its default move to the
                            // user's position after the location client is reconnected.
                            return false;
                        }
                    });
                    // The ready listener is called before the default camera move and before the
                    // location connection starts.
                    if (mapReadyListener != null) mapReadyListener.onMapReady();
                    moveCameraToDefault();
                    // Connecting here lets onConnected replace the default view with the device's
                    // location.
                    connectLocationClient();
                }
            }
        });
    }

    /**
     * Fixed fallback centre at zoom 12, used until a device location is known.
     */
    private void moveCameraToDefault() {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.651426, 51.668434), 12));
    }

    /**
     * Moves the my-location button from the top to the bottom of its parent and sets its bottom
     * margin to margin plus 16 pixels. For example, a margin of 120 gives 136. The left, top and
     * right margins are fixed at 16, 16 and 32.
     */
    public void setBottomMargin(int margin) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
        // Passing 0 removes the ALIGN_PARENT_TOP rule so that the bottom rule can take effect.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        params.setMargins(16, 16, 32, margin + 16);
    }

    /**
     * googleMap is dereferenced directly, so call this only after the map is ready; the listener
     * is also kept in a field.
     */
    public void setCameraIdleListener(GoogleMap.OnCameraIdleListener cameraIdleListener) {
        this.cameraIdleListener = cameraIdleListener;
        googleMap.setOnCameraIdleListener(cameraIdleListener);
    }

    /**
     * Like setCameraIdleListener, this needs googleMap to be set already.
     */
    public void setCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener) {
        this.cameraMoveStartedListener = cameraMoveStartedListener;
        googleMap.setOnCameraMoveStartedListener(cameraMoveStartedListener);
    }

    /**
     * Places the origin marker at point, or at the camera target when point is null as it is for a
     * pointer tap. It then hides the pointer and tells the listener, passing animate on as
     * hasFocus.
     */
    public void setOriginLocation(LatLng point, boolean animate) {
        if (getActivity()==null) return;
        if (originEnabled) {
            if (point != null)
                originLatLng = point;
            else
                originLatLng = getCameraTarget();
            // Failures while building the bitmap or adding the marker are printed and swallowed,
            // so the listener is still notified with the new originLatLng even if no marker
            // appears.
            try {
                originHolder = new MapLocation();
                originHolder.setMarkerOptions(new MarkerOptions().position(originLatLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(
                                getBitmapFromResource(getActivity(), R.drawable.ic_map_origin_pointer))));
                originMarker = addMarker(originHolder);
                pointerView.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This runs even while origin is disabled, with the previous originLatLng, which is null
        // if no origin was ever set.
        if (pickListener != null) pickListener.onOriginSelected(originLatLng, animate, originEnabled);
    }

    public void setPointSelectedListener(OnPointSelectedListener listener) {
        pickListener = listener;
    }

    public void setMapReadyListener(OnMapReadyListener listener) {
        mapReadyListener = listener;
    }

    /**
     * Gives marker options to each delivery whose lat and lng strings are non-empty and parse as
     * doubles. The inherited markers list is replaced by these only if at least one entry is
     * valid. For example, a lat of "abc" throws in parseDouble and that entry is skipped, while an
     * empty or all-invalid input leaves the markers list untouched.
     */
    public void showDeliveryMarkers(ArrayList<MapLocation> deliveries) {
        ArrayList<MapLocation> validPoints = new ArrayList<>();
        if (getActivity()==null) return;
        if (deliveries.size() == 0) return;
        for (MapLocation deliveryPoint : deliveries) {
            if (deliveryPoint.getLat() != null && deliveryPoint.getLng() != null &&
                    !deliveryPoint.getLat().equals("") && !deliveryPoint.getLng().equals("")) {
                try {
                    deliveryPoint.setMarkerOptions(new MarkerOptions()
                            .position(new LatLng(Double.parseDouble(deliveryPoint.getLat()), Double.parseDouble(deliveryPoint.getLng())))
                            .icon(BitmapDescriptorFactory.fromBitmap(
                                    getBitmapFromResource(getActivity(), R.drawable.ic_delivery_marker))));
                    validPoints.add(deliveryPoint);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (validPoints.size() != 0) {
            // The list is replaced, not appended to, before addAllMarkers draws it.
            markers = validPoints;
            addAllMarkers();
        }
    }

    public void setOriginEnabled(boolean enable) {
        originEnabled = enable;
    }

    /**
     * Removes the current origin marker, then animates to point with a duration argument of 400.
     * The new marker is placed whether the animation finishes or is cancelled, so an interrupted
     * move still leaves an origin set, with hasFocus false.
     */
    public void animateToOrigin(LatLng point) {
        if (originMarker != null) originMarker.remove();
        animateToLocationWithCallback(point, 400, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                setOriginLocation(point, false);
            }

            @Override
            public void onCancel() {
                setOriginLocation(point, false);
            }
        });
    }

    /**
     * Destination counterpart of setOriginLocation: it uses point or the camera target and hides
     * the pointer. The listener gets focused as hasFocus and destinationEnabled as focusable, and
     * it is notified even when destination is disabled.
     */
    public void setDestinationLocation(LatLng point, boolean focused) {
        if (getActivity()==null) return;
        if (destinationEnabled) {
            if (point != null)
                destinationLatLng = point;
            else
                destinationLatLng = getCameraTarget();
            try {
                destinationHolder = new MapLocation();
                destinationHolder.setMarkerOptions(new MarkerOptions().position(destinationLatLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(
                                getBitmapFromResource(getActivity(), R.drawable.ic_map_destination_pointer))));
                destinationMarker = addMarker(destinationHolder);
                pointerView.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (pickListener != null) pickListener.onDestinationSelected(destinationLatLng, focused, destinationEnabled);
    }

    public void setDestinationEnabled(boolean enable) {
        destinationEnabled = enable;
    }

    /**
     * Same flow as animateToOrigin, ending in setDestinationLocation with hasFocus false whether
     * the animation finishes or is cancelled.
     */
    public void animateToDestination(LatLng point) {
        if (destinationMarker != null) destinationMarker.remove();
        animateToLocationWithCallback(point, 400, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                setDestinationLocation(point, false);
            }

            @Override
            public void onCancel() {
                setDestinationLocation(point, false);
            }
        });
    }

    /**
     * Builds and connects the GoogleApiClient only on the first call. Later calls, such as those
     * from the my-location button, reuse it and only run checkLocationSettings again.
     */
    public void connectLocationClient() {
        if (getActivity()==null) return;
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            apiClient.connect();
        }
        checkLocationSettings();
    }

    /**
     * Switches pointer taps to origin mode and shows the origin pointer image; no marker is
     * changed.
     */
    public void showOriginPicker() {
        originMode = true;
        pointerView.setImageResource(R.drawable.ic_map_origin_getter);
        pointerView.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing until an origin marker exists. Otherwise it animates back to originLatLng with
     * a duration argument of 800 and, on finish or cancel, removes the marker and shows the
     * pointer so the origin can be picked again.
     */
    public void returnToOriginPicker() {
        if (originMarker != null) {
            GoogleMap.CancelableCallback callback = new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    originMarker.remove();
                    showOriginPicker();
                }

                @Override
                public void onCancel() {
                    originMarker.remove();
                    showOriginPicker();
                }
            };
            animateToLocationWithCallback(originLatLng, 800, callback);
        }
    }

    /**
     * Unlike showOriginPicker, this also calls the inherited shiftCamera after switching to
     * destination mode.
     */
    public void showDestinationPicker() {
        originMode = false;
        pointerView.setImageResource(R.drawable.ic_map_destination_getter);
        pointerView.setVisibility(View.VISIBLE);
        shiftCamera();
    }

    /**
     * Mirrors returnToOriginPicker for the destination, but with a duration argument of 400.
     */
    public void returnToDestinationPicker() {
        if (destinationMarker != null) {
            GoogleMap.CancelableCallback callback = new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    destinationMarker.remove();
                    showDestinationPicker();
                }

                @Override
                public void onCancel() {
                    destinationMarker.remove();
                    showDestinationPicker();
                }
            };
            animateToLocationWithCallback(destinationLatLng, 400, callback);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgPointer:
                // A tap drops the point at the camera target: the setter gets null so it reads
                // getCameraTarget, and hasFocus is true.
                if (originMode)
                    setOriginLocation(null, true);
                else
                    setDestinationLocation(null, true);
                break;
        }
    }

    /**
     * Request code 1 is the one matched in onRequestPermissionsResult.
     */
    public void requestLocationPermission() {
        if (getActivity() == null) return;
        requestPermissions(
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                1);
    }

    /**
     * Called once the GoogleApiClient connects. With a last known fix the camera animates there at
     * the low zoom resource. Otherwise it requests updates every second at balanced power
     * accuracy, and onLocationChanged does the move.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(Bundle bundle) {
        if (getActivity()==null) return;
        G.log(tag, "connected to location");

        if (ActivityCompat.checkSelfPermission(getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        }

        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (lastLocation != null)
            animateToZoom(getActivity().getResources().getInteger(R.integer.map_zoom_low),
                    new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        else {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    /**
     * Suspension and connection failure are ignored; no retry is made.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Stores every update in lastLocation but moves the camera only on the first non-null one,
     * guarded by locationReceived.
     */
    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        if (getActivity()==null) return;
        if (lastLocation != null && !locationReceived) {
            animateToZoom(getActivity().getResources().getInteger(R.integer.map_zoom_low),
                    new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
            locationReceived = true;
        }
    }

    /**
     * A grant restarts initMap. A denial shows a long toast and calls the inherited
     * openAppSettings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initMap();
                } else {
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(), "اجازه دسترسی به موقعیت مکانی را نداده اید", Toast.LENGTH_LONG);
                    toast.show();
                    openAppSettings();
                }
                return;
            }
        }
    }

    /**
     * Called once the map is ready and location permission is held, before the camera is first
     * moved.
     */
    public interface OnMapReadyListener {
        void onMapReady();
    }

    /**
     * hasFocus carries the animate or focused argument given to the setter, and focusable tells
     * whether that point is currently enabled.
     */
    public interface OnPointSelectedListener {
        void onOriginSelected(LatLng point, boolean hasFocus, boolean focusable);

        void onDestinationSelected(LatLng point, boolean hasFocus, boolean focusable);
    }
}
