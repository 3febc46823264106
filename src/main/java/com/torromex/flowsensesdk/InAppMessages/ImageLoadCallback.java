/*
 * Callback interface that receives a loaded bitmap together with its parent view and the source
 * URL.
 */
package com.torromex.flowsensesdk.InAppMessages;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadCallback {
    void onImageLoaded(View parent, Bitmap bitmap, String imageUrl);
}
