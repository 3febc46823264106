package com.torromex.flowsensesdk.InAppMessages;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.widget.Button;

import com.google.gson.JsonArray;

import app.payload.PushTokenValidator;

/**
 * Basic in-app message style, used to abstract common properties of different styled messages
 */
public class InAppMessageStyle {

    /**
     * getPageCount dereferences this, so slides must be set before it is called.
     */
    private JsonArray slides;
    private String closeButtonPosition;
    private String messageId;
    private String htmlUrl;
    private String messageType;
    private String themeColor;

    private String backgroundImageUrl;
    private String backgroundColor;

    private JsonArray inAppContent;
    private MessageCallback listener;

    /**
     * Creates and styles a button with the specified properties
     *
     * @param activity        the app activity
     * @param backgroundColor color of the button
     * @param text            button text
     * @param textColor       color of the text
     * @param cornerRadius    rounded corner radius
     * @return the rendered button
     * @hide
     */
    public Button createButton(Activity activity, String backgroundColor, String text, String textColor, float cornerRadius) {
        Button button = new Button(activity.getApplicationContext());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // A string that is missing or fails to parse falls back to grey #5A5B5B.
        int bgColor = parseColorOrDefault(backgroundColor, Color.parseColor("#5A5B5B"));
        // 0 is fully transparent; the button's elevation is cleared so no shadow shows behind it.
        // setElevation exists only from Lollipop.
        if (bgColor == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setElevation(0);
        }
        drawable.setColor(bgColor);
        drawable.setCornerRadius(cornerRadius);

        button.setText(text);
        button.setTextColor(parseColorOrDefault(textColor, Color.WHITE));
        button.setAllCaps(false);
        button.setBackground(drawable);
        return button;
    }

    protected int dpToPixels(int dp, Context ctx) {
        // Adding 0.5 before truncating rounds to the nearest pixel for non-negative values, e.g. 3
        // dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * @param color string containing css color specification (hex color)
     * @return the color integer specifier, or {@code defaultColor} if it cannot be parsed
     */
    protected int parseColorOrDefault(String color, int defaultColor) {
        int bgColor = defaultColor;
        // Only strings passing PushTokenValidator.isValid are parsed; Color.parseColor throws on
        // unknown formats, which is logged and leaves the default.
        if (PushTokenValidator.isValid(color)) {
            try {
                bgColor = Color.parseColor(color);
            } catch (Exception e) {
                Log.e("MessagingSDK", e.toString());
            }
        }
        return bgColor;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public int getPageCount() {
        return slides.size();
    }

    public JsonArray getSlides() {
        return slides;
    }

    public String getCloseButtonPosition() {
        return closeButtonPosition;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public String getMessageId() {
        return messageId;
    }

    public JsonArray getInAppContent() {
        return inAppContent;
    }

    public MessageCallback getListener() {
        return listener;
    }

    public String getThemeColor() {
        return themeColor;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setSlides(JsonArray slides) {
        this.slides = slides;
    }

    public void setCloseButtonPosition(String closeButtonPosition) {
        this.closeButtonPosition = closeButtonPosition;
    }

    public void setHtmlUrl(String htmlUrl) {
        this.htmlUrl = htmlUrl;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setTimeout(int timeout) {
    }

    public void setInAppContent(JsonArray inAppContent) {
        this.inAppContent = inAppContent;
    }

    public void setListener(MessageCallback listener) {
        this.listener = listener;
    }

    public void setThemeColor(String themeColor) {
        this.themeColor = themeColor;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }
}
