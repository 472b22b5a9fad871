/*
 * Requests high-accuracy location updates from the fused location provider and publishes each fix
 * into shared Global fields. prepare() builds the provider and settings clients, the callback and
 * the request from mContext, so mContext must be set first, and prepare() must run before
 * startLocationUpdates() or stopLocationUpdates(). startLocationUpdates() first checks the
 * device's location settings and registers the callback only when they are satisfied; otherwise it
 * asks aActivity to show a resolution dialog or shows a toast. The callback stores the latest
 * location and its time in Global and forwards it to Global.actTrack when one is set, and
 * stopLocationUpdates() unregisters the callback and clears those fields.
 */
package com.mivotix.ibody.app.Tracking;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.mivotix.ibody.app.Global;

import java.util.Date;

public class TrackingService extends Service {

    /**
     * Used to create both location clients and to show the toast, so it must be assigned before
     * prepare().
     */
    public Context mContext;

    /**
     * Scopes the settings-check listeners and hosts the resolution dialog, whose result comes back
     * to this activity under REQUEST_CHECK_SETTINGS; it must be set before startLocationUpdates().
     */
    public Activity aActivity;

    // Location constants
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Updates are requested about every 10 s but may arrive as often as every 5 s.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private static final int REQUEST_CHECK_SETTINGS = 100;

    // Location managers
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback;

    public void prepare() {
        Log.i("com.mivotix.ibody","TrackingService started");
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
        mSettingsClient = LocationServices.getSettingsClient(mContext);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // getLastLocation() is the newest fix in the delivered batch; the stored date is
                // when the fix arrived here, not when it was measured.
                Global.actLocation = locationResult.getLastLocation();
                Global.dateLocationLastUpdated = new Date();
                // Without an active track the fix is still recorded in Global for other readers.
                if (Global.actTrack != null) {
                    Global.actTrack.actTrackLocation(Global.actLocation);
                }
            }
        };

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    public void startLocationUpdates() {
        Task<LocationSettingsResponse> task = mSettingsClient.checkLocationSettings(mLocationSettingsRequest);

        task.addOnSuccessListener(aActivity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Log.i("LVLDL", "All location settings are satisfied.");
                // Updates are registered only after the settings check passes; Looper.myLooper()
                // ties the callbacks to the looper of the thread running this listener.
                mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
            }
        });

        task.addOnFailureListener(aActivity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                int statusCode = ((ApiException)e).getStatusCode();
                switch (statusCode) {
                    // The user can fix the settings through a system dialog; no updates are
                    // requested on this path, so startLocationUpdates() has to run again after the
                    // dialog succeeds.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i("LVLDL", "Location settings are not satisfied. Attempting to upgrade location settings ");
                        try {
                            // Show the dialog by calling startResolutionForResult()
                            ResolvableApiException rae = (ResolvableApiException) e;
                            rae.startResolutionForResult(aActivity, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sie) {
                            Log.i("LVLDL", "PendingIntent unable to execute request.");
                        }
                        break;
                    // These settings cannot be fixed by a dialog, so the user is told by a long
                    // toast; any other status code is ignored without a message.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        String errorcustom = "Location Service nicht verfügbar! Bitte den GPS Service in den App Einstellungen freigeben.";
                        Log.e("LVLDL", errorcustom);
                        Toast.makeText(mContext,errorcustom,Toast.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }



    public void stopLocationUpdates() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        Log.i("LVLDL", "Location updates stopped.");
        // Clearing both fields keeps readers from treating the last fix as current after tracking
        // ends.
        Global.actLocation = null;
        Global.dateLocationLastUpdated = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service.
        return null;
    }



}
