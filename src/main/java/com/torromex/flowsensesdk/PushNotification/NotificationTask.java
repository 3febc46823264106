/*
 * Builds and posts a system notification from a NotificationData in two AsyncTask phases.
 * doInBackground downloads the big picture, big icon and carousel images into fields.
 * onPostExecute then calls buildNotification, which reads those fields. buildNotification picks a
 * layout (a custom carousel view, a big picture, or big text or inbox style). It attaches a delete
 * intent, a content intent to IntermediateActivity and one action per button, resolves the accent
 * colour, posts under the push id and tells the listener. The carousel arrows broadcast to
 * CarrousselClick, which posts the notification again through a new silent task with the index
 * moved.
 */
package com.torromex.flowsensesdk.PushNotification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import app.sdk.core.CarouselIds;
import app.sdk.core.LayoutIds;
import app.core.SdkLog;
import app.payload.PushTokenValidator;
import app.tasks.ImageDownloader;

import com.torromex.flowsensesdk.Receivers.NotificationDismissed;

import java.util.ArrayList;
import java.util.Random;

public class NotificationTask extends AsyncTask<String, Void, Void> {

    private NotificationData notification;
    private Context context;
    /**
     * Null when the URL is invalid or the download returns nothing. buildNotification then skips
     * the big-picture style.
     */
    private Bitmap bigPicture;
    private Bitmap bigIcon;
    /**
     * Only used before Android O, where it skips the default sound. On O and later the channel
     * decides the sound.
     */
    private boolean silent = false;
    /**
     * One entry per carousel URL, in URL order, so the notification's carouselIndex selects the
     * matching bitmap.
     */
    private ArrayList<Bitmap> carouselBitmaps = new ArrayList<>();

    public NotificationTask(NotificationData notification, Context context) {
        // The HTTP cache is installed before doInBackground makes any download.
        ImageDownloader.installHttpCache(context);
        this.notification = notification;
        this.context = context;
    }

    public NotificationTask(NotificationData notification, boolean silent, Context context) {
        ImageDownloader.installHttpCache(context);
        this.silent = silent;
        this.notification = notification;
        this.context = context;

    }

    private PendingIntent createDismissIntent() {
        Intent newintent = new Intent(this.context, NotificationDismissed.class);
        Random rand = new Random();

        newintent.putExtra("push_uuid", this.notification.getUuid());

        // PendingIntent identity compares the intent's action but not its extras. A timestamp
        // action therefore keeps this delete intent from overwriting the push_uuid of another
        // notification's intent.
        newintent.setAction(Long.toString(System.currentTimeMillis()));
        return PendingIntent.getBroadcast(this.context, rand.nextInt(10000), newintent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    }

    /**
     * Both arrows carry the same copied state, and the receiver moves the index. Buttons are also
     * added as "actionButton0", "actionButton1" and so on, with their count, but CarrousselClick
     * reads only "notification" and "increment".
     */
    private PendingIntent createCarouselIntent(NotificationData notification, boolean increase) {
        Intent intent = new Intent();
        Random rand = new Random();

        ArrayList<Bundle> actionButtons = notification.getActionButtons();

        int nActionButtons = 0;

        intent.putExtra("notification", notification.copy());
        intent.putExtra("increment", increase);
        if (actionButtons != null) {

            intent.putExtra("nActionButtons", actionButtons.size());

            for (Bundle bundle : actionButtons) {
                String actionButtonName = "actionButton" + nActionButtons;
                intent.putExtra(actionButtonName, bundle);
                nActionButtons++;
            }
        }

        intent.setClass(this.context, CarrousselClick.class);
        intent.setAction(Long.toString(System.currentTimeMillis()));
        return PendingIntent.getBroadcast(this.context, rand.nextInt(10000), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * activityName is either a class name in this package or the sentinel "fs_no_activity_flag",
     * which IntermediateActivity reads as "no named activity".
     */
    private PendingIntent createActivityIntent(String activityName) {
        Intent newIntent = new Intent("com.torromex.flowsensesdk.PushNotification.IntermediateActivity");
        Random rand = new Random();

        newIntent.setClass(this.context, IntermediateActivity.class);
        newIntent.putExtra("activity", activityName);
        newIntent.putExtra("notification", this.notification);
        newIntent.setAction(Long.toString(System.currentTimeMillis()));
        return PendingIntent.getActivity(this.context, rand.nextInt(10000), newIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }


   private void buildNotification() {

       Random rand = new Random();

        int mNotificationId = this.notification.getPushId();

        final int sdkVersion = Build.VERSION.SDK_INT;

       Bundle extras = new Bundle();
       extras.putInt("pushID", mNotificationId);
       extras.putString("appURI", this.notification.getAppUri());
       extras.putString("storeLink", this.notification.getStoreLink());
       extras.putString("pushUUID", this.notification.getUuid());

        NotificationCompat.Builder builder;

        // On O and later the channel id from NotificationData is required. It defaults to the SDK
        // channel when unset.
        if (sdkVersion >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this.context, this.notification.getChannelId());
        } else {
            builder = new NotificationCompat.Builder(this.context);
            if (!this.silent){
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
        }

        builder.setSmallIcon(this.notification.getSmallIconResId(this.context));
        builder.setContentTitle(this.notification.getTitle());
        builder.setContentText(this.notification.getText());
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setAutoCancel(true);


        builder.setDeleteIntent(createDismissIntent());


        NotificationCompat.Style style;

        // This is the default style. The carousel and big-picture branches below replace it.
        // InboxStyle is given no lines.
        if (PushTokenValidator.isValid(this.notification.getBigText()))
        {
           style = new NotificationCompat.BigTextStyle()
                    .bigText(this.notification.getBigText());
        }
        else
        {
            style = new NotificationCompat.InboxStyle(builder);
        }

        builder.setStyle(style);

        // A carousel takes precedence over the big picture and the large icon, which are ignored
        // when carousel bitmaps exist.
        if (!this.carouselBitmaps.isEmpty()) {
            SdkLog.logByLevel(SdkLog.DEBUG, "Carroussel Message");

            PendingIntent previousIntent = createCarouselIntent(this.notification, false);
            PendingIntent nextIntent = createCarouselIntent(this.notification, true);

            RemoteViews notificationLayout = new RemoteViews(this.context.getPackageName(), LayoutIds.carouselLayout);

            // The index comes from the notification, so after an arrow tap the rebuilt view shows
            // the neighbouring image.
            notificationLayout.setImageViewBitmap(CarouselIds.imageId, this.carouselBitmaps.get(this.notification.getCarouselIndex()));

            notificationLayout.setOnClickPendingIntent(CarouselIds.previousButtonId, previousIntent);
            notificationLayout.setOnClickPendingIntent(CarouselIds.nextButtonId, nextIntent);

            notificationLayout.setTextViewText(CarouselIds.titleId, this.notification.getTitle());
            notificationLayout.setTextViewText(CarouselIds.textId, this.notification.getBigText());


            // The stored timestamp is used as the time, so a carousel notification posted again
            // keeps the same displayed time.
            builder.setWhen(this.notification.getTimestamp());
            builder.setCustomContentView(notificationLayout);
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        } else {
            SdkLog.logByLevel(SdkLog.DEBUG, "NOT Carroussel Message");

            if (this.bigPicture != null) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Big Picture Message");

                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.bigPicture(this.bigPicture);
                bigPictureStyle.setBigContentTitle(this.notification.getTitle());
                // The big text becomes the summary line under the picture.
                bigPictureStyle.setSummaryText(this.notification.getBigText());

                builder.setStyle(bigPictureStyle);
            }

            // A downloaded big icon wins over a drawable named by bigIconName.
            if (this.bigIcon != null) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Big Icon URL Message");
                try {
                    builder.setLargeIcon(this.bigIcon);
                } catch (Exception e) {
                    Log.e("NimbusSDK", e.toString());
                }

            } else if (PushTokenValidator.isValid(this.notification.getBigIconName())) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Big Icon Res Message");

                try {
                    builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), this.context.getResources().getIdentifier(this.notification.getBigIconName(), "drawable", this.context.getPackageName())));
                } catch (Exception e) {
                    Log.e("NimbusSDK", e.toString());
                }
            }

        }

        // "fs_no_action" leaves the notification with no content intent. An empty name is sent as
        // the sentinel, so IntermediateActivity decides whether to launch the app.
        if (!this.notification.getActionActivity().equals("fs_no_action")) {
            try {

                if (!this.notification.getActionActivity().equals("")) {
                    builder.setContentIntent(createActivityIntent(this.notification.getActionActivity()));
                } else {
                    builder.setContentIntent(createActivityIntent("fs_no_activity_flag"));
                }

            } catch (Exception e) {
                Log.i("NimbusSDK", e.toString());
                builder.setContentIntent(createActivityIntent("fs_no_activity_flag"));
            }
        }

        // Colour order is the background colour string, then the ic_push_color_fs resource,
        // then the Firebase default colour from manifest meta-data, then black. A configured pure
        // white matches the sentinel and is replaced as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Color.WHITE (-1) marks a color that is not resolved yet
            int color = Color.WHITE;

            try {
                if (PushTokenValidator.isValid(this.notification.getBackgroundColor())) {
                    color = Color.parseColor(this.notification.getBackgroundColor());
                }
                else{
                    // getIdentifier returns 0 when the resource is missing. getColor(0) then
                    // throws, and the catch leaves the colour white.
                    color = ContextCompat.getColor(this.context, this.context.getResources().getIdentifier("ic_push_color_fs", "color", this.context.getPackageName()));
                }
            } catch (Exception e) {

            }

            if (color == Color.WHITE){
                try{
                    // Missing meta-data or a missing key also ends in the catch, leaving white.
                    Bundle appInfoBundle = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                    color = ContextCompat.getColor(this.context, appInfoBundle.getInt("com.google.firebase.messaging.default_notification_color"));
                    SdkLog.logByLevel(SdkLog.DEBUG, "Using firebase color.");
                } catch (Exception e) {

                }
            }

            if (color == Color.WHITE) {
                Log.e("NimbusSDK", "Please specify the default color according to docs: ic_push_color_fs!");
                Log.i("NimbusSDK", "Using nimbus default color");
                color = Color.BLACK;
            }

            builder.setColor(color);
        }



        // The JSON is parsed again here. Each button gets its own activity PendingIntent carrying
        // its bundle under "actionButton", which IntermediateActivity picks up.
        ArrayList<Bundle> actionButtons = this.notification.getActionButtons();


        if (actionButtons != null && actionButtons.size() > 0) {

            for (Bundle actionButton : actionButtons) {

                String actionButtonIcon = actionButton.getString("icon", "");
                // These intents get no timestamp action, so they are told apart only by the random
                // request code, from 0 to 9999.
                Intent newIntent = new Intent("com.torromex.flowsensesdk.PushNotification.IntermediateActivity");

                newIntent.setClass(this.context, IntermediateActivity.class);
                newIntent.putExtra("notification", this.notification);
                newIntent.putExtra("actionButton", actionButton);

                // An empty or unknown icon name resolves to 0, and that is the icon id passed to
                // addAction.
                builder.addAction(this.context.getResources().getIdentifier(actionButtonIcon, "drawable", this.context.getPackageName()), actionButton.getString("text"), PendingIntent.getActivity(this.context, rand.nextInt(10000), newIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.context);
       // Posting under the push id replaces any notification with the same id. This is how
       // carousel taps update the notification in place.
       notificationManager.notify(mNotificationId, builder.build());
        PushNotificationListener listener = NotificationChannelManager.getInstance().getListener();
        if (listener != null) {
            listener.onNotificationShown(this.notification);
        }

    }

    /**
     * Runs off the main thread and fills only the fields whose URLs pass PushTokenValidator.
     */
    @Override
    protected Void doInBackground(String... params) {

        if (PushTokenValidator.isValid(this.notification.getBigPictureUrl())) {
            this.bigPicture = ImageDownloader.loadBitmap(this.notification.getBigPictureUrl(), false);
        }

        if (PushTokenValidator.isValid(this.notification.getBigIconUrl())) {
            this.bigIcon = ImageDownloader.loadBitmap(this.notification.getBigIconUrl(), false);
        }

        if (this.notification.getCarouselImages() != null && !this.notification.getCarouselImages().isEmpty()) {
            for (String carouselUrl : this.notification.getCarouselImages())  {
                // Tries loadBitmap first and, on null, calls loadBitmapFromUrl before reading
                // again. The second result is added even if null, which keeps the list the same
                // length as the URL list.
                if(ImageDownloader.loadBitmap(carouselUrl, true) == null){
                    ImageDownloader.loadBitmapFromUrl(carouselUrl);
                }

                this.carouselBitmaps.add(ImageDownloader.loadBitmap(carouselUrl, true));
            }
        }

        return null;
    }
    /**
     * AsyncTask runs this on the main thread after doInBackground, so every download has finished
     * before the notification is built.
     */
    @Override
    protected void onPostExecute(Void result) {
        buildNotification();
    }
}
