/*
 * Keeps currentLocation on the latest GPS fix while the screen is in use. onCreate registers the
 * listener and seeds the field with the last known fix, onStop removes the listener, and onRestart
 * registers it again, so no fixes arrive between stop and restart.
 */
package com.android.BuergerBus.activities;

import android.app.ListActivity;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * List screen that follows GPS fixes as GPSActivity does. Subclasses read the latest fix from
 * currentLocation.
 */
public class GPSListActivity extends ListActivity {

    /**
     * Stays null until the first fix if getLastKnownLocation has none to give.
     */
    protected Location currentLocation;

    private LocationManager locationManager;

    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            currentLocation = location;
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Minimum interval of 1000 ms and minimum distance of 0 m, so a fix is delivered at most
        // once a second, however small the move.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // onRestart runs only after onStop, so this restores what onStop removed; onCreate covers
        // the first start.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
    }

    @Override
    public void onStop() {
        locationManager.removeUpdates(locationListener);
        super.onStop();
    }
}
