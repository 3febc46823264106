/*
 * Calls WebClient.getLastPing on a worker thread with the first two execute arguments and logs the
 * raw response, or "null", without parsing it or storing any state.
 */
package app.tasks;

import android.os.AsyncTask;
import android.util.Log;

import app.core.SdkLog;

public class UpdateLastPingTask extends AsyncTask<String, Void, String> {
    protected String doInBackground(String... params) {
        SdkLog.logByLevel(SdkLog.DEBUG, "doInBackground update last ping");
        WebClient webClient = new WebClient();
        return webClient.getLastPing(params[0], params[1]);
    }

    @Override
    protected void onPostExecute(String result) {
        Log.i("TorromexSDK", result + "");
    }
}
