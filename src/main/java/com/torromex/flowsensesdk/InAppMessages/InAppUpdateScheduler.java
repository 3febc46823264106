package com.torromex.flowsensesdk.InAppMessages;

import android.content.Context;

import app.config.ConfigStore;
import app.tasks.FetchInAppMessagesTask;

import java.util.Date;

/**
 * Schedules in-app message updates and executes them if necessary.
 */
public class InAppUpdateScheduler {

    /**
     * Verifies if in-app update is appropriate.
     *
     * @param context The application context
     */
    public static void checkForUpdate(Context context) {
        long lastUpdate = ConfigStore.getLong("FsLastUpdateInapp", 0L, context);
        Long now = new Date().getTime();

        // Default frequency 1000 * 60 * 20 = 1,200,000 ms, that is 20 minutes. With no stored last
        // update (0) the first check always fetches.
        long freq = ConfigStore.getLong("FsInAppUpdateFreq", 1000 * 60 * 20, context);
        if (now - lastUpdate > freq) {
            // The previous update time is handed to the task.
            new FetchInAppMessagesTask(context, lastUpdate).execute();
        }
    }
}
