// Stand-in for the Play Store's ReviewInfo, the permission to show one in-app review flow. The Play
// Store runs on a phone as another program and cannot be had here.
package com.google.android.play.core.review;

public final class ReviewInfo {

    ReviewInfo() {
    }
}
