// Stand-in for the phone's advertising-id service, which runs on a phone as another program and
// cannot be had here. The id is a random one made once per install and kept in a preferences file
// of its own; ad tracking is on.
package vendor.adid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class AdvertisingIdProvider {

    private static final String PREFS_NAME = "StandInAdvertisingId";
    private static final String KEY_ID = "advertising_id";

    private final Context context;

    private AdvertisingIdProvider(Context context) {
        this.context = context.getApplicationContext();
    }

    public static AdvertisingIdProvider getInstance(Context context) {
        return new AdvertisingIdProvider(context);
    }

    public synchronized String getAdvertisingId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }

    public boolean isAdTrackingEnabled() {
        return true;
    }
}
