package com.android.BuergerBus.activities;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Base for screens that follow GPS fixes. Subclasses get each fix through locationChanged and can
 * also read currentLocation.
 */
public abstract class GPSActivity extends Activity {

    //Holds our location so that our subclasses don't have to re-write this code
    protected Location currentLocation;
 
    //We have to store a link to the LocationManager and the listener.
    //If we don't, and we register it, we can't tear it down later and our 
    //listener remains active.
    private LocationManager locationManager;
 
    //an inner class so that we can process our GPS information
    private LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            // The field is set before the callback, so both hold the same fix while
            // locationChanged runs.
            currentLocation = location;
            locationChanged(location);
        }
        public void onProviderDisabled(String provider) {}
        public void onProviderEnabled(String provider) {}
        public void onStatusChanged(String provider, int status, Bundle extras) {}            
    };
 
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        
        // Register the listener with the Location Manager to receive location updates
        // Second parameter is time in millis to wait for an update
        // third is distance from last location that should count
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
        // Seeds the field with the last cached GPS fix. It stays null if the provider has none
        // yet.
        currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }
 
    @Override
    public void onRestart() {
        // onStop removes the listener and onCreate only registers it once, so a restart has to
        // register it again.
        super.onRestart();
        // Second parameter is time in millis to wait for an update
        // third is distance from last location that should count
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
    }
 
    @Override
    public void onStop() {
        //The activity is no longer visible, so we tear down our listener
        //to conserve battery
        locationManager.removeUpdates(locationListener);
        super.onStop();
    }
 
    /**
     * Called for every GPS update, at most about once per second and with no minimum distance.
     */
    protected abstract void locationChanged(Location location);
};
