package com.torromex.flowsensesdk.LocationService;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.i_2;
import androidx.core.app.j_2;

import app.core.SdkLog;

public class JobIntent extends i_2 {

    static void enqueueWork(Context context, Intent work) {
        // Job id 0 must stay distinct from the ids 1001 and 1010 used by the other enqueueWork
        // calls.
        j_2.d(context, JobIntent.class, 0, work);
    }

    @Override
    public boolean h() {
        return false;
    }

    @Override
    protected void g(Intent intent) {
        SdkLog.logByLevel(1, "JobIntent");
        LocationFetcher.getInstance().updateLocation(getApplicationContext());
    }
}
