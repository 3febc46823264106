/*
 * Saves one event string to a local record store in the cache directory and, when a network
 * connection is active, submits all stored records. The credentials provider and the record store
 * are created anew on every run. onPostExecute only logs the recorder's string form, or "null"
 * when setup failed.
 */
package app.tasks;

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

public class SendEventsTask extends AsyncTask<String, Void, String> {

    private Context context;

    public SendEventsTask(Context context) {
        this.context = context;
    }


    @Override
    protected String doInBackground(String... data) {
        try {
            // Create the event recorder backed by the cache directory
            File directory = context.getCacheDir();
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(context, "us-east-1:00000000-0000-0000-0000-000000000000", Regions.US_EAST_1);
            EventRecorder kinesisRecorder = new EventRecorder(directory, Regions.US_EAST_1, credentialsProvider);

            // Store the event locally
            kinesisRecorder.saveRecord(data[0].getBytes(), "torromex_events");

            // Submit stored events when a network connection is available
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Null when there is no active network; the check on the next line treats that as not
            // connected.
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

            if (isConnected) {
                Log.i("ExampleKit", "Connected to the Internet, sending Events");
                try {
                    // A submit failure is only logged, and the task still returns the recorder's
                    // string form.
                    kinesisRecorder.submitAllRecords();
                } catch (Exception e) {
                    Log.e("ExampleKit", "Error sending event: " + e.toString());
                }
            }
            return kinesisRecorder.toString();
        }catch (Exception e){
            // Any failure before submitting, including an execute() call with no argument (which
            // throws on data[0]), is reported, and the task returns null.
            ErrorReporter.report(context,e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Appending "" turns a null result into the text "null" instead of passing null to the
        // logger.
        SdkLog.logByLevel(SdkLog.DEBUG, result + "");
    }
}
