/* Stand-in for Google Play services' location API (see LocationServices): LocationServices.FusedLocationApi. */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {

    /** Hands the listener each new location on the calling thread's looper, until the client disconnects. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        client.getClient(LocationServices.CLIENT_KEY).requestLocationUpdates(request, listener);
    }

    public Location getLastLocation(GoogleApiClient client) {
        return client.getClient(LocationServices.CLIENT_KEY).getLastLocation();
    }
}
