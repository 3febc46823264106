/*
 * Static helpers that check a runtime permission and tell whether a location provider that gives
 * fixes is switched on.
 */
package app.payload;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

    /**
     * PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * True when the GPS or the network provider is enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The network provider alone is enough: with GPS off and network on, this returns true.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
