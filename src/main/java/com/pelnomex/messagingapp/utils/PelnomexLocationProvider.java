package com.pelnomex.messagingapp.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.pelnomex.messagingapp.app.PelnomexApp;

/**
 * Keeps PelnomexApp's location up to date while the activity is started. The activity forwards its
 * onStart, onStop, onDestroy and the result of the permission request (code 1001).
 */
public class PelnomexLocationProvider {

    private static final String TAG = PelnomexLocationProvider.class.getSimpleName();

    private static final int REQUEST_CODE_LOCATION = 1001;
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static final String[] PROVIDERS = {
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER
    };
    private static final long MIN_UPDATE_TIME_MS = 60 * 1000;
    private static final float MIN_UPDATE_DISTANCE_M = 50;

    private Activity mActivity;
    private LocationManager mLocationManager;
    private boolean isStarted;
    private boolean isListening;
    private boolean isPermissionAsked;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            PelnomexApp.setLocation(location);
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

    public PelnomexLocationProvider(Activity activity) {
        mActivity = activity;
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Asks for the location permission on the first start if it is not granted yet; the activity
     * may answer at once, so this waits until the activity holds this provider.
     */
    public void onStart() {
        isStarted = true;
        if (hasPermission()) {
            startUpdates();
        } else if (!isPermissionAsked) {
            isPermissionAsked = true;
            ActivityCompat.requestPermissions(mActivity, LOCATION_PERMISSIONS, REQUEST_CODE_LOCATION);
        }
    }

    public void onStop() {
        isStarted = false;
        stopUpdates();
    }

    public void onDestroy() {
        stopUpdates();
        mActivity = null;
        mLocationManager = null;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_LOCATION) {
            return;
        }
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                if (isStarted) {
                    startUpdates();
                }
                return;
            }
        }
        Log.d(TAG, "onRequestPermissionsResult: location permission denied");
    }

    private boolean hasPermission() {
        return mActivity != null
                && (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Hands over the newest last known fix, then listens on every provider this device has.
     * With only the coarse permission the GPS provider refuses, and the network one is used.
     */
    private void startUpdates() {
        if (isListening || mLocationManager == null) {
            return;
        }
        Location lastKnown = null;
        for (String provider : PROVIDERS) {
            if (!mLocationManager.getAllProviders().contains(provider)) {
                continue;
            }
            try {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                    lastKnown = location;
                }
                mLocationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS, MIN_UPDATE_DISTANCE_M,
                        mLocationListener, Looper.getMainLooper());
                isListening = true;
            } catch (SecurityException e) {
                Log.w(TAG, "startUpdates: no permission for " + provider, e);
            }
        }
        if (lastKnown != null) {
            PelnomexApp.setLocation(lastKnown);
        }
    }

    private void stopUpdates() {
        if (!isListening || mLocationManager == null) {
            return;
        }
        mLocationManager.removeUpdates(mLocationListener);
        isListening = false;
    }
}
