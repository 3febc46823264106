package com.torromex.flowsensesdk.InAppMessages;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One stored in-app message, as InAppMessageStore reads it from the messages table.
 */
public class InAppMessage {
    public String id;
    public String type;
    public String name;
    public String category;
    public boolean mustValidate;
    public boolean startup;

    public JsonObject daysAndTime;

    public String backgroundColor;
    public String themeColor;
    public String backgroundUrl;
    public String closeButtonPosition;
    public String htmlUrl;

    public ArrayList<String> poiIds;
    public int timeout;

    public JsonArray inAppContent;

    public int gTimedelta;
    public int gMaxViewsPerTimedelta;
    public int gMaxViewsPerSession;
    public int cTimedelta;
    public int cMaxViewsPerTimedelta;
    public int cMaxViewsPerSession;
    public int mTimedelta;
    public int mMaxViewsPerTimedelta;
    public int mMaxViewsPerSession;

    /**
     * Handed to InAppEventListener when a message is shown or dismissed.
     */
    public static class MessageEvent {
        public String messageId;

        public MessageEvent(String messageId) {
            this.messageId = messageId;
        }
    }

    /**
     * Handed to InAppEventListener when the user acts on a message, with the action map of the
     * button or image that was used.
     */
    public static class ActionEvent {
        public String messageId;
        public HashMap<String, Object> action;

        public ActionEvent(String messageId, HashMap<String, Object> action) {
            this.messageId = messageId;
            this.action = action;
        }
    }
}
