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
     * getButtonCount dereferences this, so buttons must be set before it is called.
     */
    private JsonArray buttons;
    private String buttonLabel;
    private String imageUrl;
    private String titleText;
    private String messageText;
    private String deepLink;

    private String textColor;
    private String backgroundColor;

    private JsonArray actionList;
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

    public String getTextColor() {
        return textColor;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public int getButtonCount() {
        return buttons.size();
    }

    public JsonArray getButtons() {
        return buttons;
    }

    public String getButtonLabel() {
        return buttonLabel;
    }

    public String getTitleText() {
        return titleText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public JsonArray getActionList() {
        return actionList;
    }

    public MessageCallback getListener() {
        return listener;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setButtons(JsonArray buttons) {
        this.buttons = buttons;
    }

    public void setButtonLabel(String buttonLabel) {
        this.buttonLabel = buttonLabel;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTimeout(int timeout) {
    }

    public void setActionList(JsonArray actions) {
        this.actionList = actions;
    }

    public void setListener(MessageCallback listener) {
        this.listener = listener;
    }

    public void setDeepLink(String deeplink) {
        this.deepLink = deeplink;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }
}
