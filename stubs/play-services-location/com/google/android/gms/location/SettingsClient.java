/*
 * Stand-in for Google Play services' location API (see LocationServices): checks that the providers the
 * requests need are on. When one is off, the task fails with an ApiException that has no resolution
 * (8502, settings change unavailable): only the system's location settings can turn it on.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        for (LocationRequest locationRequest : request.requests) {
            if (!locationManager.isProviderEnabled(locationRequest.provider())) {
                // Play services instead answers a setting the user can change with resolvable
                // status 6 (RESOLUTION_REQUIRED).
                return Tasks.forException(new ApiException(new Status(8502, locationRequest.provider() + " is off")));
            }
        }
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
