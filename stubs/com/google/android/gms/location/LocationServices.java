/* Stand-in for Google Play services' LocationServices: the fused location comes from the platform
   LocationManager (GPS and network providers): getLastLocation is the newest last known location of
   the two, requestLocationUpdates forwards both providers' updates on the main thread until
   removeLocationUpdates. The location settings check always answers SUCCESS. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class LocationServices {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new Fused();
    public static final SettingsApi SettingsApi = new Settings();

    private LocationServices() {
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static final class Fused implements FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> forwards = new HashMap<>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location best = null;
            for (String provider : PROVIDERS) {
                try {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
                } catch (SecurityException | IllegalArgumentException e) {
                    // no permission, or no such provider
                }
            }
            return best;
        }

        @Override
        public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                            final LocationListener listener) {
            android.location.LocationListener forward = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            LocationManager manager = locationManager(client);
            removeLocationUpdates(client, listener);
            forwards.put(listener, forward);
            for (String provider : PROVIDERS) {
                try {
                    // Only the interval is passed on, and both providers are always asked; the
                    // library honours the request's priority and fastest interval.
                    manager.requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
                } catch (SecurityException | IllegalArgumentException e) {
                    // no permission, or no such provider
                }
            }
            // SUCCESS comes back even when every provider failed, while the library throws
            // SecurityException when location permission is missing.
            return PendingResults.immediatePendingResult(new Status(LocationSettingsStatusCodes.SUCCESS));
        }

        @Override
        public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener forward = forwards.remove(listener);
            if (forward != null) locationManager(client).removeUpdates(forward);
            return PendingResults.immediatePendingResult(new Status(LocationSettingsStatusCodes.SUCCESS));
        }
    }

    private static final class Settings implements SettingsApi {
        @Override
        public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                           LocationSettingsRequest request) {
            // The library answers RESOLUTION_REQUIRED or SETTINGS_CHANGE_UNAVAILABLE when the
            // settings do not meet the request; this stub never does, even with both providers
            // disabled.
            return PendingResults.immediatePendingResult(
                    new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS)));
        }
    }
}
