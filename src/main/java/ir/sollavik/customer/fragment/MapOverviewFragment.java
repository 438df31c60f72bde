/*
 * Shows a read-only map with up to three markers, for origin, destination and delivery, whose
 * positions are given through setters before the map is ready. The map is built only once
 * fine-location permission is held. initMap resumes the MapView, waits for the GoogleMap, centres
 * on the fixed default point and then draws whatever positions were set. showDeliveryMarker can
 * also be called later to move the delivery marker, replacing the previous one.
 */
package ir.sollavik.customer.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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

public class MapOverviewFragment extends MapFragment {

    /**
     * These positions are read only by refreshMarkers when the map becomes ready; setting them
     * afterwards draws nothing by itself.
     */
    private LatLng originLatLng;
    private LatLng destinationLatLng;
    private LatLng deliveryLatLng;

    private Marker originMarker;
    private Marker destinationMarker;
    private Marker deliveryMarker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_map, container, false);
        setupView(root, savedInstanceState);
        return root;
    }

    /**
     * Unlike the picker, this wires no pointer or my-location button. The permission check decides
     * whether the map is built now or after the permission result.
     */
    private void setupView(View root, Bundle savedInstanceState) {
        mapView = (MapView) root.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        } else {
            initMap();
        }
    }

    /**
     * Failures while logging, building the icon or adding the marker are printed and swallowed,
     * leaving originMarker unchanged. This includes the NullPointerException from a null origin.
     */
    private void showOriginMarker(LatLng origin) {
        try {
            G.log(tag, "originLatLng marker sat to : " + origin.latitude + "," + origin.longitude);
            MapLocation markerHolder = new MapLocation();
            markerHolder.setMarkerOptions(new MarkerOptions().position(origin)
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            getBitmapFromResource(getActivity(), R.drawable.ic_map_origin_pointer))));
            originMarker = addMarker(markerHolder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getActivity() is used without a guard, so this must run while the fragment is attached. The
     * map callback checks the permission again before drawing anything.
     */
    private void initMap() {
        mapView.onResume();
        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                if (ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestLocationPermission();
                } else {
                    googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                        @Override
                        public boolean onMyLocationButtonClick() {
                            // Returning false keeps the map's default handling. The my-location
                            // layer itself is not enabled anywhere in this fragment.
                            return false;
                        }
                    });
                    // The default view is set first, so that refreshMarkers can then animate to
                    // the delivery point.
                    moveCameraToDefault();
                    refreshMarkers();
                }
            }
        });
    }

    private void showDestinationMarker(LatLng destination) {
        try {
            G.log(tag, "destinationLatLng marker sat to : " + destination.latitude + "," + destination.longitude);
            MapLocation markerHolder = new MapLocation();
            markerHolder.setMarkerOptions(new MarkerOptions().position(destination)
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            getBitmapFromResource(getActivity(), R.drawable.ic_map_destination_pointer))));
            destinationMarker = addMarker(markerHolder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws each marker whose position is non-null. Only a delivery position moves the camera,
     * animating to it at the medium zoom resource.
     */
    private void refreshMarkers() {
        if (originLatLng != null) {
            showOriginMarker(originLatLng);
        }
        if (destinationLatLng != null) {
            showDestinationMarker(destinationLatLng);
        }
        if (deliveryLatLng != null) {
            showDeliveryMarker(deliveryLatLng);
            animateToZoom(getResources().getInteger(R.integer.map_zoom_medium), deliveryLatLng);
        }
    }

    private void moveCameraToDefault() {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.651426, 51.668434), 12));
    }

    /**
     * Removes any previous delivery marker first, so repeated updates leave only one on the map.
     */
    public void showDeliveryMarker(LatLng delivery) {
        try {
            G.log(tag, "delivery position Updated");
            if (deliveryMarker != null) deliveryMarker.remove();
            MapLocation markerHolder = new MapLocation();
            markerHolder.setMarkerOptions(new MarkerOptions().position(delivery)
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            getBitmapFromResource(getActivity(), R.drawable.ic_delivery_marker))));
            deliveryMarker = addMarker(markerHolder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOriginLatLng(LatLng originLatLng) {
        this.originLatLng = originLatLng;
    }

    public void setDestinationLatLng(LatLng destinationLatLng) {
        this.destinationLatLng = destinationLatLng;
    }

    /**
     * Only stores the value; to update a map that is already showing, call showDeliveryMarker.
     */
    public void setDeliveryLatLng(LatLng deliveryLatLng) {
        this.deliveryLatLng = deliveryLatLng;
    }

    /**
     * Request code 1 is the one handled in onRequestPermissionsResult.
     */
    public void requestLocationPermission() {
        if (getActivity()==null) return;
        requestPermissions(
                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                1);
    }

    /**
     * A grant builds the map. A denial shows a long toast and calls the inherited openAppSettings.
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
}
