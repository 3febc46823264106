// Stand-in for the Play Store's ReviewManagerFactory, which gives the in-app review manager. The
// Play Store runs on a phone as another program and cannot be had here.
package com.google.android.play.core.review;

import android.content.Context;

public final class ReviewManagerFactory {

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
