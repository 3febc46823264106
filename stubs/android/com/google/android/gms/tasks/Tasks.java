// Stand-in for Google Play services' Tasks, which makes the finished Tasks that the other
// stand-ins (location, push token, review) hand back. The real library runs on a phone and
// cannot be had here.
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        if (e == null) {
            throw new NullPointerException("Exception must not be null");
        }
        return new Task<>(null, e);
    }
}
