/*
 * Runs on an AsyncTask worker thread to store one event payload in the cache-directory record
 * store and, when the device is online, submit the stored records. EventReporter creates one task
 * per event, and the two flags choose the name the record is saved under.
 */
package app.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import app.core.SdkLog;
import app.error.ErrorReporter;
import aws.auth.CognitoCachingCredentialsProvider;
import aws.kinesis.EventRecorder;
import aws.regions.Regions;

import java.io.File;

/**
 * Saves an event payload to a record store in the cache directory and submits
 * the stored records when a network connection is available
 */
public class SendAnalyticsTask extends AsyncTask<String, Void, String> {
    private Context context;
    private Boolean pushFlag;
    private Boolean inAppFlag;

    public SendAnalyticsTask(Context context, Boolean pushFlag, Boolean inAppFlag) {
        this.context = context;
        this.pushFlag = pushFlag;
        this.inAppFlag = inAppFlag;
    }

    @Override
    protected String doInBackground(String... eventPayloads) {

        String return_result = null;
        EventRecorder kinesisRecorder;
        try {
            File file = context.getCacheDir();
            // A new credentials provider and recorder are created on every run, both for the
            // US_EAST_1 region.
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(context, "YOUR_IDENTITY_POOL_ID", Regions.US_EAST_1);
            kinesisRecorder = new EventRecorder(file, Regions.US_EAST_1, credentialsProvider);
            // pushFlag is checked first, so a task with both flags true saves under
            // push_analytics; only the first payload passed to execute is used.
            if (pushFlag)
                kinesisRecorder.saveRecord(eventPayloads[0].getBytes(), "push_analytics");
            else if (inAppFlag)
                kinesisRecorder.saveRecord(eventPayloads[0].getBytes(), "inapp_messages");
            else
                kinesisRecorder.saveRecord(eventPayloads[0].getBytes(), "inapp_analytics"); // PERSIST EVENT DATA TO FILE
            // Saving comes before this check, so an event is stored even offline; a submit failure
            // is only logged, and the task still returns the recorder's text.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Connected to the Internet, sending In App Analytics");
                try {
                    kinesisRecorder.submitAllRecords();
                } catch (Exception e) {
                    Log.e("ExampleSDK", "Error sending analytics: " + e.toString());
                }
            }
            return_result = kinesisRecorder.toString();
        } catch (Exception e) {
            // Any other failure is reported and leaves the result null, which onPostExecute logs
            // as "null" on the main thread.
            ErrorReporter.report(context, e);
        }

        return return_result;
    }

    @Override
    protected void onPostExecute(String result) {
        SdkLog.logByLevel(SdkLog.DEBUG, "" + result);
    }
}
