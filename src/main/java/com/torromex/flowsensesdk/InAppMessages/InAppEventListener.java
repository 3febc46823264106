package com.torromex.flowsensesdk.InAppMessages;

/**
 * Methods available to track the status of in-app messages, allowing external apps to handle message events.
 */
public interface InAppEventListener {
    /**
     * Invoked once the in-app message is shown.
     *
     * @param showEvent The show event object containing information regarding the message
     */
    void onShown(InAppMessage.MessageEvent showEvent);

    /**
     * Invoked once the user performs an action on the in-app message.
     * Note that the action that contains the {@code deeplink} will be automatically handled by the SDK, so there's no need to handle it on the application side.
     *
     * @param actionEvent The action event object containing information regarding the message and the action
     */
    void onAction(InAppMessage.ActionEvent actionEvent);

    /**
     * Invoked once the in-app message is dismissed.
     *
     * @param dismissEvent The dismiss event object containing information regarding the message
     */
    void onDismissed(InAppMessage.MessageEvent dismissEvent);
}
