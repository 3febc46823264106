/*
 * Applies an in-app message update, given as a JSON string, to local storage on a background
 * thread, then asks InAppMessageManager to check for launch messages. The payload may carry
 * update_interval, which is saved to ConfigStore, an include list of message records written
 * through saveOrUpdateMessage, and a delete list of message ids removed with deleteMessage.
 * Includes are saved before deletes, so an id in both lists ends up deleted.
 */
package com.torromex.flowsensesdk.InAppMessages.database;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.torromex.flowsensesdk.InAppMessages.InAppMessageManager;

import app.lifecycle.AppUsageMonitor;
import app.config.ConfigStore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Task that can add new in-app messages and delete outdated ones.
 */

public class InAppUpdateTask extends AsyncTask<String, Void, String> {

    private final String configJson;
    private Context context;

    public InAppUpdateTask(Context context, String configJson) {
        this.context = context;
        this.configJson = configJson;
    }

    @Override
    protected String doInBackground(String... strings) {
        // A null payload skips all storage work, but onPostExecute still runs the launch check.
        if (this.configJson != null) {
            try {
                Gson gson = new Gson();
                Type messageType = new TypeToken<JsonObject>() {
                }.getType();
                JsonObject settings = gson.fromJson(this.configJson, messageType);

                // Get update interval and save to storage
                if (settings.has("update_interval")) {
                    try {
                        ConfigStore.putLong("FsInAppUpdateFreq",
                                settings.get("update_interval").getAsInt(), context);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("SampleLib", "Could not get In App Message update_interval");
                        // When update_interval is present but not readable as an int, the stored
                        // frequency falls back to 20 * 60 * 1000 = 1,200,000.
                        ConfigStore.putLong("FsInAppUpdateFreq", 20 * 60 * 1000L, context);
                    }
                }

                // Add or overwrite included in-app messages
                Type includeListType = new TypeToken<List<InAppMessageStore.MessageRecord>>() {
                }.getType();
                // Gson returns null when include is absent, and the loop below replaces that with
                // an empty list.
                List<InAppMessageStore.MessageRecord> include_messages = gson.fromJson(settings.get("include"), includeListType);

                // Delete outdated in-app messages
                Type deleteListType = new TypeToken<List<String>>() {
                }.getType();
                List<String> delete_ids = gson.fromJson(settings.get("delete"), deleteListType);

                // Each record is saved in its own try, so one malformed record is logged and
                // skipped while the rest are still stored.
                for (InAppMessageStore.MessageRecord message : include_messages != null ? include_messages : new ArrayList<InAppMessageStore.MessageRecord>()) {
                    try {
                        InAppMessageStore.getInstance(InAppDatabaseHelper.getInstance(this.context)).saveOrUpdateMessage(message);
                    } catch (Exception e) {
                        Log.e("SampleLib", e.toString());
                        e.printStackTrace();
                    }
                }

                // Without a delete key, delete_ids is null, so this loop throws into the outer
                // catch; the includes saved above stay saved.
                for (String id : delete_ids) {
                    try {
                        InAppMessageStore.getInstance(InAppDatabaseHelper.getInstance(this.context)).deleteMessage(id);
                    } catch (Exception e) {
                        Log.e("SampleLib", e.toString());
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                Log.e("SampleLib", e.toString());
                e.printStackTrace();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        // Check if any new messages can be shown straight away
        try {
            // Runs on the main thread after every run, whether or not the update succeeded, so
            // messages just saved can be shown at launch. Failures here are only logged.
            InAppMessageManager.getInstance(AppUsageMonitor.getInstance().getApplication()).verifyLaunchMessages();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SampleLib", "Could not show message");
        }
    }
}
