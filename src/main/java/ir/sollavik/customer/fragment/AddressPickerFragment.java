/*
 * Shows a Google map in which the user picks an address by tapping a fixed pointer image, and
 * reports the picked coordinate to a host through AddressPickListener. onCreateView calls
 * setupViews, which either builds the map at once or first asks for fine-location permission and
 * builds it in onRequestPermissionsResult. Once the map is ready, initMap restyles the built-in
 * my-location button, notifies MapReadyListener, shows the pointer, centres on a fixed default and
 * connects a fused-location client. That client moves the camera to the user's position once,
 * either from the last known location or from the first update. placeMarker and animateToSelected
 * switch between the pointer state and the marker state.
 */
package ir.sollavik.customer.fragment;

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

public class AddressPickerFragment extends MapFragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Kept here as well as handed to the map in setCameraIdleListener.
     */
    private GoogleMap.OnCameraIdleListener cameraIdleListener;
    private View rootView;
    private ImageView pointerImage;
    private ImageView myLocationButton;
    /**
     * Holds the options of the most recently placed marker; marker is the map object that
     * animateToSelected later removes.
     */
    private MapLocation markerHolder;
    private Marker marker;
    private AddressPickListener pickListener;
    private MapReadyListener readyListener;
    /**
     * Last picked position; it is both what pickListener receives and the target animateToSelected
     * flies back to.
     */
    private LatLng selectedLatLng;
    /**
     * Set by the first location update so that later updates refresh lastLocation without moving
     * the camera again.
     */
    private boolean locationAcquired;
    private LocationRequest locationRequest;

    /**
     * Reached only once the permission is held, either from setupViews or from a granted result in
     * onRequestPermissionsResult. An exception from MapsInitializer is printed and setup continues
     * to getMapAsync.
     */
    private void initMap(final View root) {
        mapView.onResume();
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                AddressPickerFragment.this.googleMap = googleMap;
                AddressPickerFragment.this.googleMap.setMyLocationEnabled(true);
                // Find the map's built-in my-location button view
                View locationButton = ((View) root.findViewById(Integer.parseInt("1")).
                        getParent()).findViewById(Integer.parseInt("2"));

                myLocationButton = (ImageView) locationButton;
                myLocationButton.setImageResource(R.drawable.ic_location_button_selector);
                AddressPickerFragment.this.googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        connectLocationClient();
                        // Returning false keeps the map's default centring on the user; the client
                        // connection runs in addition to it.
                        return false;
                    }
                });
                if (readyListener != null) {
                    readyListener.onMapReady();
                }
                // Order matters: the pointer is shown and the camera sits at the default before
                // the location client starts, so a later fix animates away from that default.
                showPointer();
                moveToDefaultLocation();
                connectLocationClient();
            }
        });
    }

    private void setupViews(View rootView, Bundle savedInstanceState) {
        this.rootView = rootView;
        mapView = (MapView) rootView.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        pointerImage = (ImageView) rootView.findViewById(R.id.imgPointer);
        pointerImage.setOnClickListener(this);
        // Picks the path: without the permission the map is built only after the user answers the
        // request.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            initMap(rootView);
        }
    }

    private void moveToDefaultLocation() {
        // Fixed start centre at zoom 12, shown until a location fix moves the camera.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.651426, 51.668434), 12.0F));
    }

    /**
     * Does nothing until the map is ready, since myLocationButton is set in onMapReady. The rules
     * pin the button to the bottom; with bottomMargin 100 the margins become 16, 16, 32 and 116.
     */
    public void setBottomMargin(int bottomMargin) {
        if (myLocationButton != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) myLocationButton.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.setMargins(16, 16, 32, 16 + bottomMargin);
        }
    }

    /**
     * Uses googleMap directly, so it must be called after the map is ready, for example from
     * MapReadyListener.onMapReady.
     */
    public void setCameraIdleListener(GoogleMap.OnCameraIdleListener cameraIdleListener) {
        this.cameraIdleListener = cameraIdleListener;
        googleMap.setOnCameraIdleListener(cameraIdleListener);
    }

    public void setPickListener(AddressPickListener pickListener) {
        this.pickListener = pickListener;
    }

    public void setReadyListener(MapReadyListener listener) {
        this.readyListener = listener;
    }

    /**
     * With null the current camera target is picked, which is what a pointer tap sends. Each call
     * adds a new marker and hides the pointer. If building the marker throws, the error is printed
     * and pickListener is not told.
     */
    public void placeMarker(LatLng latLng) {
        if (latLng != null) {
            selectedLatLng = latLng;
        } else {
            selectedLatLng = getCameraTarget();
        }
        try {
            markerHolder = new MapLocation();
            markerHolder.setMarkerOptions(new MarkerOptions().position(selectedLatLng)
                    .icon(BitmapDescriptorFactory.fromBitmap(getBitmapFromResource(getActivity(), R.drawable.ic_location_green))));
            marker = addMarker(markerHolder);
            pointerImage.setVisibility(View.INVISIBLE);
            if (pickListener != null) {
                pickListener.onAddressPicked(selectedLatLng);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void connectLocationClient() {
        // The client is built and connected only on the first call; later calls just repeat
        // checkLocationSettings.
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

    public void showPointer() {
        pointerImage.setImageResource(R.drawable.ic_map_address_getter);
        pointerImage.setVisibility(View.VISIBLE);
    }

    /**
     * No-op until a marker has been placed. Both finish and cancel remove the marker and bring the
     * pointer back, so an interrupted 800 ms animation still returns to picking mode.
     */
    public void animateToSelected() {
        if (marker != null) {
            GoogleMap.CancelableCallback callback = new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    marker.remove();
                    showPointer();
                }

                @Override
                public void onCancel() {
                    marker.remove();
                    showPointer();
                }
            };
            animateToLocationWithCallback(selectedLatLng, 800, callback);
        }
    }

    public void requestLocationPermission() {
        if (getActivity() != null) {
            // Request code 1 is the code onRequestPermissionsResult matches.
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgPointer:
                placeMarker(null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        G.log(tag, "connected to location");
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        }
        // getLastLocation can return null. In that case updates are requested every 1000 ms at
        // balanced power, and they arrive in onLocationChanged.
        lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        if (lastLocation != null) {
            animateToZoom(getActivity().getResources().getInteger(R.integer.map_zoom_low),
                    new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        } else {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
        setupViews(rootView, savedInstanceState);
        return rootView;
    }

    @Override
    public void onLocationChanged(Location location) {
        // lastLocation follows every update, but the camera animates only for the first one.
        lastLocation = location;
        if (getActivity() != null && lastLocation != null) {
            if (!locationAcquired) {
                animateToZoom(getActivity().getResources().getInteger(R.integer.map_zoom_low),
                        new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                locationAcquired = true;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initMap(rootView);
                } else {
                    // On denial a long toast is shown and the app settings screen is opened; the
                    // map is not built.
                    Toast.makeText(getActivity().getApplicationContext(), "اجازه دسترسی به موقعیت مکانی را نداده اید", Toast.LENGTH_LONG).show();
                    openAppSettings();
                }
                return;
            }
        }
    }

    /**
     * Implemented by the host to receive the coordinate chosen in placeMarker.
     */
    public interface AddressPickListener {
        public void onAddressPicked(LatLng latLng);
    }

    /**
     * Called from onMapReady before the pointer is shown and the camera moves, so
     * setCameraIdleListener is usable from here.
     */
    public interface MapReadyListener {
        public void onMapReady();
    }
}
