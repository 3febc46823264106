package app.core;

import android.util.Log;

public class SdkLog {

    public static final int INFO = 0;
    public static final int DEBUG = 1;
    public static final int ERROR = 2;

    /**
     * DEBUG and unknown levels are dropped, so DEBUG lines never appear.
     */
    public static void logByLevel(int level, String log) {
        switch (level) {
            case INFO:
                Log.i("TorromexSDK", log);
                break;
            case DEBUG:
                // debug messages are not written
                break;
            case ERROR:
                Log.e("TorromexSDK", log);
                break;
            default:
                break;
        }
    }
}
