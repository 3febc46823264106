/*
 * IntentService that starts device registration through AlarmScheduler when no persona UUID is
 * stored. Otherwise it asks LocationFetcher for a location update; each intent is handled on the
 * service's worker thread.
 */
package com.torromex.flowsensesdk.LocationService;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import app.core.SdkLog;
import app.state.SdkSettings;

public class LocationIntent extends IntentService {

    public LocationIntent() {
        super("LocationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SdkLog.logByLevel(SdkLog.DEBUG, "LocationIntent");
        if (SdkSettings.getInstance(getApplicationContext()).getPersonaUuid() == null) {
            Log.i("GeoTrackKit", "User not registered, calling registration");
            AlarmScheduler.getInstance(getApplicationContext()).registerDevice();
        }
        else {
            LocationFetcher.getInstance().updateLocation(getApplicationContext());
        }
    }
}
