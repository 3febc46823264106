package app.error;

import android.content.Context;
import android.util.Log;

import app.state.SdkSettings;

/**
 * Error reports of the SDK: the exception and its stack trace go to the log, only while error
 * reporting is allowed in SdkSettings.
 */
public class ErrorReporter {

    public static void report(Context context, Exception exception) {
        if (SdkSettings.getInstance(context).isSentryAllowed()) {
            Log.e("TorromexSDK", "Error: " + exception, exception);
        }
    }
}
