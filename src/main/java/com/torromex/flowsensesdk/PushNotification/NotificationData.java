/*
 * A serializable holder for one push's content, passed inside intents between NotificationTask,
 * CarrousselClick and IntermediateActivity. Alongside plain fields it keeps raw JSON strings for
 * the extras and the action buttons. getExtras and getActionButtons parse these strings again on
 * every call. It also holds a carousel index that the show methods step around the image list with
 * wraparound. The channel id and name, the action activity and the small icon fall back to
 * defaults when unset.
 */
package com.torromex.flowsensesdk.PushNotification;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import app.core.ResourceIds;
import app.core.SdkLog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationData implements Serializable{

    private String title;
    private String text;
    private String icon;
    private String bigText;
    private String bigIconName;
    private String bigPictureUrl;
    private String bigIconUrl;
    private String actionActivity;
    /**
     * Stored as text so the object stays Serializable. getExtras turns it into a JsonObject on
     * demand.
     */
    private String extrasJson;
    private String uuid;
    private int pushId;
    private String appUri;
    private String storeLink;
    /**
     * A JSON array of buttons. Each needs "id" and "text" and may have icon, extra, partner_tag,
     * deeplink, dont_dismiss, is_dismiss_button and open_app.
     */
    private String actionButtonsJson;
    private String backgroundColor;
    private String channelId;
    private String channelName;
    private long timestamp;
    /**
     * Image URLs. NotificationTask downloads one bitmap per URL in the same order, so
     * carouselIndex indexes both lists.
     */
    private ArrayList<String> carouselImages;

    /**
     * Kept within 0 to size-1 by showNextCarousel and showPreviousCarousel.
     */
    private int carouselIndex = 0;

    public void setBigIconName(String bigIconName){this.bigIconName = bigIconName;}
    public void setBigIconUrl(String bigIconUrl){this.bigIconUrl = bigIconUrl;}
    public void setBigText(String bigText){this.bigText = bigText;}
    public void setBigPictureUrl(String bigPictureUrl){this.bigPictureUrl = bigPictureUrl;}
    public void setCarouselImages(ArrayList<String> carouselImages){this.carouselImages = carouselImages;}


    public void setChannelId(String channelId){ this.channelId = channelId; }

    public void setChannelName(String channelName){ this.channelName = channelName; }

    public void setCarouselIndex(int carouselIndex){this.carouselIndex = carouselIndex;}

    public void setStoreLink(String storeLink) {this.storeLink = storeLink; }

    public void setExtrasJson(String s) {
        this.extrasJson = s;
    }

    public void setPushId(int pushId){ this.pushId = pushId; }

    public void setUuid(String uuid){ this.uuid = uuid; }

    public void setIcon(String s) {
        this.icon = s;
    }

    public void setText(String s) {
        this.text = s;
    }

    public void setTitle(String s) {
        this.title = s;
    }

    public void setTimestamp(long timestamp) {this.timestamp = timestamp; }


    public String getAppUri() {
        return this.appUri;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBigIconName() { return this.bigIconName; }
    public String getBigIconUrl() { return this.bigIconUrl; }
    public String getBigText() { return this.bigText; }
    public String getBigPictureUrl() { return this.bigPictureUrl; }
    public ArrayList<String> getCarouselImages() { return this.carouselImages; }

    public String getChannelId() { return this.channelId != null ? this.channelId : "com.torromex.flowsensesdk.notif_channel"; }

    public String getChannelName() { return this.channelName != null ? this.channelName : "Default Channel"; }

    public int getCarouselIndex(){return this.carouselIndex;}

    public String getStoreLink() { return storeLink; }

    /**
     * Each call returns a new JsonObject, so edits to it are not stored back. A null extrasJson
     * gives null, which IntermediateActivity checks for.
     */
    public JsonObject getExtras() {
        Gson gson = new Gson();
        Type type = new TypeToken<JsonObject>() {

        }.getType();

        return gson.fromJson(this.extrasJson, type);
    }

    public int getPushId() {
        return this.pushId;
    }

    public String getUuid() { return this.uuid; }

    public String getText() {
        return this.text;
    }

    public String getTitle() {
        return this.title;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Wraps from the last image to the first. With 3 images, index 2 becomes (2+1)%3 = 0. The
     * image list must be non-null and non-empty.
     */
    public void showNextCarousel(){
        this.carouselIndex = (this.carouselIndex + 1) % carouselImages.size();
    }

    /**
     * Adding the size before the modulo keeps the result non-negative. With 3 images, index 0
     * becomes (0-1+3)%3 = 2.
     */
    public void showPreviousCarousel(){
        this.carouselIndex = ((this.carouselIndex - 1) + carouselImages.size()) % carouselImages.size();
    }




    /**
     * Resolution order: a drawable named by icon (or "ic_push_fs" when icon is null or empty),
     * then the Firebase default icon from the manifest meta-data, then the SDK's default.
     * getIdentifier and a missing meta-data key both yield 0, which moves on to the next step.
     */
    public int getSmallIconResId(Context mContext) {
        Resources res = mContext.getResources();
        String packageName = mContext.getPackageName();
        int resId = res.getIdentifier(this.icon != null && !this.icon.equals("") ? this.icon : "ic_push_fs", "drawable", packageName);

        if (resId == 0) {
            // Any failure, such as absent meta-data, is swallowed and leaves resId at 0.
            try {
                PackageManager packageManager = mContext.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
                resId = applicationInfo.metaData.getInt("com.google.firebase.messaging.default_notification_icon");
                SdkLog.logByLevel(SdkLog.DEBUG, "Using firebase icon.");
            } catch (Exception e) {
            }
        }

        if (resId == 0) {
            Log.e("NimbusSDK", "Please specify the default small icon according to docs: ic_push_fs!");
            Log.i("NimbusSDK", "Using nimbus default icon as small icon");
            return ResourceIds.defaultSmallIconResId;
        }

        return resId;
    }


    /**
     * The JSON is parsed again on each call and snake_case keys become camelCase bundle keys, e.g.
     * dont_dismiss becomes keepPush. If an entry lacks "id" or "text", getString throws. Buttons
     * parsed before that entry are returned and the rest are dropped.
     */
    public ArrayList<Bundle> getActionButtons ()   {
        ArrayList<Bundle> actionButtons = new ArrayList<>();


        try{
            JSONArray tArr = new JSONArray(this.actionButtonsJson);

            for (int i = 0; i < tArr.length(); i++) {
                JSONObject jsonObject = tArr.getJSONObject(i);
                Bundle bundle = new Bundle();


                String actionButtonIcon = jsonObject.optString("icon", "");
                String actionButtonExtra = jsonObject.optString("extra", "");
                String actionButtonPartnerTag = jsonObject.optString("partner_tag", "");
                String actionButtonDeeplink = jsonObject.optString("deeplink", "");
                boolean actionButtonDontDismiss = jsonObject.optBoolean("dont_dismiss", false);
                boolean actionButtonIsDismiss = jsonObject.optBoolean("is_dismiss_button", false);
                boolean actionButtonOpenApp = jsonObject.optBoolean("open_app", false);


                bundle.putString("id", jsonObject.getString("id"));
                bundle.putString("text", jsonObject.getString("text"));
                bundle.putString("deeplink", actionButtonDeeplink);
                bundle.putString("partnerTag", actionButtonPartnerTag);
                bundle.putString("extra", actionButtonExtra);
                bundle.putString("icon", actionButtonIcon);
                bundle.putBoolean("keepPush", actionButtonDontDismiss);
                bundle.putBoolean("isDismissButton", actionButtonIsDismiss);
                bundle.putBoolean("openApp", actionButtonOpenApp);

                actionButtons.add(bundle);

            }

        }
        catch(Exception e){
            e.printStackTrace();
            Log.e("NimbusSDK", e.toString());
        }

        return actionButtons;

    }



    /**
     * Returns "" when unset. NotificationTask treats "" as "no named activity" and "fs_no_action"
     * as "no content intent".
     */
    public String getActionActivity() {
        return this.actionActivity != null ? this.actionActivity : "";
    }


    public void setActionActivity(String activityName) {
        this.actionActivity = activityName;
    }
    public void setActionButtonsJson(String s) {this.actionButtonsJson = s;}

    public void setAppUri(String s) {
        this.appUri = s;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Builds the object carried by carousel arrow intents. The image list is shared with this
     * object rather than duplicated. Because the action-button JSON is null here, getActionButtons
     * on the copy returns an empty list.
     */
    public NotificationData copy(){
        NotificationData copy = new NotificationData();
        copy.setTitle(this.title);
        copy.setText(this.text);
        copy.setIcon(this.icon);
        copy.setBigText(this.bigText);
        copy.setBigIconUrl(this.bigIconUrl);
        copy.setBigIconName(this.bigIconName);
        copy.setActionActivity(this.actionActivity);
        copy.setBigPictureUrl(this.bigPictureUrl);
        copy.setUuid(this.uuid);
        copy.setAppUri(this.appUri);
        copy.setStoreLink(this.storeLink);
        copy.setActionButtonsJson(null);
        copy.setBackgroundColor(this.backgroundColor);
        copy.setCarouselImages(this.carouselImages);
        copy.setTimestamp(this.timestamp);
        copy.setPushId(this.pushId);
        copy.setCarouselIndex(this.carouselIndex);

        return copy;

    }



}
