/*
 * Receives the asynchronous answer on whether this device is in a message's segment.
 */
package com.torromex.flowsensesdk.InAppMessages;

public interface SegmentationCallback {
    void onResult(boolean result);

    void onError();
}
