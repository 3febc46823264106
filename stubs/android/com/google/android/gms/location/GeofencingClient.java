// Stand-in for Google Play services' geofencing client, which runs on a phone as another program
// and cannot be had here. It keeps, in memory and per app, the fences added with each
// PendingIntent. It does not watch the location: a test or run reports a transition by sending the
// broadcast itself, with GeofencingEvent's extras.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingClient {

    /** Package name -> the fences registered with each PendingIntent, in the order added. */
    private static final Map<String, Map<PendingIntent, List<Geofence>>> REGISTRY = new HashMap<>();

    private final String packageName;

    GeofencingClient(Context context) {
        this.packageName = context.getPackageName();
    }

    /**
     * Registers the request's fences with the intent. A fence whose request id the app has already
     * registered replaces the old one, and the new intent is the one it reports to.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (REGISTRY) {
            Map<PendingIntent, List<Geofence>> app = appRegistry(packageName);
            for (Geofence geofence : request.getGeofences()) {
                removeIds(app, geofence.getRequestId());
            }
            List<Geofence> fences = app.get(pendingIntent);
            if (fences == null) {
                fences = new ArrayList<>();
                app.put(pendingIntent, fences);
            }
            fences.addAll(request.getGeofences());
        }
        return Tasks.forResult(null);
    }

    /** Drops every fence the app registered with the intent. */
    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (REGISTRY) {
            appRegistry(packageName).remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    /** The fences the app of this context has registered now, over all its intents. */
    public static List<Geofence> getRegisteredGeofences(Context context) {
        List<Geofence> all = new ArrayList<>();
        synchronized (REGISTRY) {
            for (List<Geofence> fences : appRegistry(context.getPackageName()).values()) {
                all.addAll(fences);
            }
        }
        return all;
    }

    private static Map<PendingIntent, List<Geofence>> appRegistry(String packageName) {
        Map<PendingIntent, List<Geofence>> app = REGISTRY.get(packageName);
        if (app == null) {
            app = new LinkedHashMap<>();
            REGISTRY.put(packageName, app);
        }
        return app;
    }

    private static void removeIds(Map<PendingIntent, List<Geofence>> app, String requestId) {
        Iterator<List<Geofence>> lists = app.values().iterator();
        while (lists.hasNext()) {
            List<Geofence> fences = lists.next();
            Iterator<Geofence> it = fences.iterator();
            while (it.hasNext()) {
                if (it.next().getRequestId().equals(requestId)) it.remove();
            }
            if (fences.isEmpty()) lists.remove();
        }
    }
}
