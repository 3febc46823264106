// Stand-in for the Play Store's in-app review manager. The Play Store runs on a phone as another
// program and cannot be had here, so no review dialog is shown: the flow just completes, and, as
// with the real store, the caller is not told whether a review was given.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class ReviewManager {

    ReviewManager() {
    }

    public Task<ReviewInfo> requestReviewFlow() {
        return Tasks.forResult(new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        return Tasks.forResult(null);
    }
}
