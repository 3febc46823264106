package com.torromex.flowsensesdk.InAppMessages;

/**
 * Express standard callbacks that the style must provide to the calling routines.
 */
public interface MessageCallback {
    /**
     * Shows the message. It takes in the object representing the message UI to be displayed.
     *
     * @param messageDialogObj The UI dialog object, which must provide a {@code showMessage} method
     */
    void onShow(Object messageDialogObj);

    /**
     * Method that must be called when the message is finished.
     */
    void onFinish();
}
