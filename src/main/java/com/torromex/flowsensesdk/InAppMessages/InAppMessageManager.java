/*
 * Decides whether locally stored in-app messages may be displayed right now, and displays them.
 * verifyLaunchMessages and verifyTriggeredMessages load candidate messages from InAppMessageStore
 * and pass each one to verifyAndShow, which may first ask the server through DeviceValidationTask
 * whether this device is in the message's segment. tryShow then requires canShowNow (no message
 * up, a foreground activity, portrait) and passesAllRules (session id, day/time window, POI
 * filter, view-count caps) before showMessage configures and starts an InAppMessageRenderer. The
 * static showing flag is set in the renderer callback's onShow and cleared by onFinish, by a
 * failed show and by handleActionWithExtras, so it is shared by the instance and the static action
 * handlers. Shown messages are recorded in the store so that later count checks see them, and
 * show, dismiss and action events are sent through EventReporter.
 */
package com.torromex.flowsensesdk.InAppMessages;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import app.core.SdkController;
import app.core.SdkLog;
import app.analytics.EventReporter;
import app.error.ErrorReporter;
import app.geofence.db.GeofenceDao;
import app.geofence.db.GeofenceDbHelper;
import app.lifecycle.AppUsageMonitor;
import app.lifecycle.SessionTracker;
import app.payload.PermissionUtils;
import app.payload.PushTokenValidator;
import app.payload.SimpleJson;
import app.config.ConfigStore;
import app.settings.KeyValueManager;
import app.state.EventStore;
import com.torromex.flowsensesdk.InAppMessages.database.InAppDatabaseHelper;
import com.torromex.flowsensesdk.InAppMessages.database.InAppMessageStore;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Manager dealing with message display validation and confirmation.
 * The system goes like this:
 * - Trigger event happens or app is launched (or comes from background) and tries to display the triggered/launch messages
 * - If any message is displayable at the current state, launch the request for server-validation if required.
 * - If user shouldn't see the message, do nothing;
 * - Once the message is shown, the show event is sent to the server.
 */
public class InAppMessageManager {

    /**
     * Static so that the static handleActionWithExtras can clear it; it is set only inside onShow,
     * after the timeout and showing re-checks pass.
     */
    private static boolean showing = false;
    private static InAppMessageManager instance;

    /**
     * Epoch milliseconds of the latest verifyTriggeredMessages call; isWithinTimeLimit measures
     * the timeout of non-startup messages from this value.
     */
    private long lastTriggerTime;

    private Application application;

    /**
     * Private; instances come only from getInstance.
     */
    private InAppMessageManager(Application application) {
        this.application = application;
    }

    /**
     * Validates the message with the server if required, and then tries to show it.
     *
     * @param message the message being validated
     */
    private void verifyAndShow(InAppMessage message) {
        SdkLog.logByLevel(SdkLog.DEBUG, "Must Server-validate: " + message.mustValidate);
        // When validation is required, the decision waits on an asynchronous server call, and
        // tryShow runs only from the callback after a positive result.
        if (message.mustValidate) {
            // The request body is a JSON object carrying the message id; a negative result or an
            // error both route to onMessageSkipped and nothing is shown.
            new DeviceValidationTask(application.getApplicationContext(), new SegmentationCallback() {
                @Override
                public void onResult(boolean result) {
                    SdkLog.logByLevel(SdkLog.DEBUG, "User inside segmentation: " + result);
                    if (result) {
                        tryShow(message);
                    } else {
                        onMessageSkipped(message, "not in segmentation");
                    }
                }

                @Override
                public void onError() {
                    SdkLog.logByLevel(SdkLog.DEBUG, "Failed to check user inside segmentation");
                    onMessageSkipped(message, "error when checking segmentation");
                }
            }).execute(SimpleJson.keyValueJson("message_id", message.id));
        } else {
            // No server check is needed, so the local checks run at once on the calling thread.
            tryShow(message);
        }
    }

    private void tryShow(InAppMessage message) {
        // canShowNow runs first, so a busy, backgrounded or rotated screen short-circuits before
        // any of the database-backed rule queries.
        if (canShowNow() && passesAllRules(message)) {
            showMessage(message);
        } else {
            SdkLog.logByLevel(SdkLog.DEBUG, "Can't show message :(");
        }
    }

    /**
     * Called when a message is skipped; currently does nothing.
     *
     * @param message the message being skipped
     * @param reason  brief description of the skipped event
     */
    private void onMessageSkipped(InAppMessage message, String reason) {
    }

    /**
     * Does nothing when there is no current activity. The callback is handed to the renderer
     * through setListener; this method itself only configures the renderer and starts it on the
     * activity.
     */
    private void showMessage(final InAppMessage message) {
        try {
            final Context context = application.getApplicationContext();
            final Activity activity = getCurrentActivity();
            if (activity != null) {
                // Captured before the lock to NOSENSOR so that both onFinish and the failure path
                // in onShow can put the activity back as it was.
                final int originalOrientation = activity.getRequestedOrientation();
                MessageCallback callback = new MessageCallback() {
                    @Override
                    public void onShow(Object dialogObj) {
                        try {
                            // Re-checked at display time because time passes between the rule
                            // checks and this call, and another message may have started
                            // meanwhile. Example: timeout 10, trigger at T, onShow at T+12 s gives
                            // 12000 > 10000 and the message is skipped.
                            if (isWithinTimeLimit(message) && !isShowing()) {
                                showing = true;
                                SdkLog.logByLevel(SdkLog.DEBUG, "Show message!");
                                // Keeps the device from rotating while the message is up;
                                // canShowNow only lets messages through in portrait.
                                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                                // Reflection calls a public no-argument showMessage on the dialog
                                // object; if it is missing or throws, the catch below restores the
                                // orientation and clears showing.
                                dialogObj.getClass().getMethod("showMessage").invoke(dialogObj);
                                // Reached only if the reflective call returned normally, so a
                                // failed display is neither reported as shown nor counted against
                                // view limits.
                                markMessageShown(message, context);
                            }
                        } catch (Exception e) {
                            // Rolls back both pieces of state set just above so a later message is
                            // not blocked by a show that never happened.
                            activity.setRequestedOrientation(originalOrientation);
                            showing = false;
                            e.printStackTrace();
                            Log.e("MessagingSDK", e.toString());
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Sends the dismiss analytics event and notifies the host listener before
                        // the orientation and showing flag are reset.
                        sendDismissEvent(context, message);
                        if (SdkController.getInAppMessageHandler() != null) {
                            InAppMessage.MessageEvent dismiss = new InAppMessage.MessageEvent(message.id);
                            SdkController.getInAppMessageHandler().onDismissed(dismiss);
                        }

                        activity.setRequestedOrientation(originalOrientation);
                        showing = false;
                    }
                };

                // Every field comes straight from the stored message; start with the activity is
                // called last, after the listener is in place.
                InAppMessageRenderer dialog = new InAppMessageRenderer();
                dialog.setMessageId(message.id);
                dialog.setMessageType(message.type);
                dialog.setTimeout(message.timeout);
                dialog.setInAppContent(message.inAppContent);
                dialog.setListener(callback);
                dialog.setHtmlUrl(message.htmlUrl);
                dialog.setBackgroundImageUrl(message.backgroundUrl);
                dialog.setBackgroundColor(message.backgroundColor);
                dialog.setThemeColor(message.themeColor);
                dialog.setCloseButtonPosition(message.closeButtonPosition);
                dialog.start(activity);
            }
        } catch (Exception e) {
            // Failures while building the renderer are reported; showing is untouched since only
            // onShow sets it.
            e.printStackTrace();
            logError(application.getApplicationContext(), e);
        }
    }

    /**
     * Startup messages are timed from the session start, triggered ones from lastTriggerTime; the
     * limit is message.timeout in seconds and the bound is inclusive. Example: timeout 5, session
     * start 1,000,000 ms, now 1,004,000 ms gives 4000 <= 5000, so true.
     */
    private boolean isWithinTimeLimit(InAppMessage message) {
        int timeLimit = message.timeout;

        long now = Calendar.getInstance().getTime().getTime();

        if (message.startup) { // on start
            // A null session start falls through to the skip path, so a startup message never
            // shows without a known session start.
            Long sessionStart = SessionTracker.getInstance(application.getApplicationContext()).getSessionStart();
            if (sessionStart != null) {
                if (now - sessionStart <= timeLimit * 1000) {
                    return true;
                }
            }
        } else { // on trigger
            if (now - lastTriggerTime <= timeLimit * 1000) {
                return true;
            }
        }
        // Every false path ends here, so each timeout is logged once.
        onMessageSkipped(message, "timeout");
        SdkLog.logByLevel(SdkLog.DEBUG, "Message timed-out");
        return false;
    }

    /**
     * The order matters: isAppInBackground runs before isPortrait because isPortrait dereferences
     * the current activity, which is null when the app is in the background. Any exception still
     * yields false.
     */
    private boolean canShowNow() {
        try {
            if (isShowing()) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Can't show inapp messages: is showing another message");
                return false;
            }

            if (isAppInBackground()) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Can't show inapp messages: app in the background");
                return false;
            }

            if (!isPortrait()) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Can't show inapp messages: not in the correct orientation");
                return false;
            }

            if (isKeyboardVisible()) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Can't show inapp messages: keyboard is visible");
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            logError(application.getApplicationContext(), e);
            return false;
        }
    }

    /**
     * Rules are checked in the order written, and the first failure returns false with a log
     * naming that rule; any exception, such as a ParseException from the time parsing, is reported
     * and also returns false.
     */
    private boolean passesAllRules(InAppMessage message) {
        try {
            // A missing session id blocks every message, since the session count checks below
            // cannot run without it.
            String sessionId = ConfigStore.getString("fsSessionID", null, application.getApplicationContext());
            if (sessionId == null) {
                Log.e("MessagingSDK", "Could not determine session id");
                return false;
            }

            // A null or empty day map means no day or time restriction; see isWithinDayRange.
            if (!isWithinDayRange(message.daysAndTime)) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Can't show inapp messages: day and time ranges");
                return false;
            }

            if (!passesPoiFilter(message.poiIds)) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Can't show inapp messages: POI");
                return false;
            }

            if (!passesGlobalCountLimit(message)) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Can't show inapp messages: global count");
                return false;
            }

            if (!passesCategoryCountLimit(message)) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Can't show inapp messages: category count");
                return false;
            }

            if (!passesMessageIdCountLimit(message)) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Can't show inapp messages: message id count");
                return false;
            }

            if (!passesSessionCountLimit(message, sessionId)) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Can't show inapp messages: session count");
                return false;
            }

            if (!passesSessionCategoryLimit(message, sessionId)) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Can't show inapp messages: session category count");
                return false;
            }

            if (!passesSessionMessageLimit(message, sessionId)) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Can't show inapp messages: session message id count");
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            logError(application.getApplicationContext(), e);
            return false;
        }

        return true;
    }

    /**
     * A null or empty allowed list means no POI restriction; otherwise at least one geofence id
     * reported by the DAO for the current state must be in the list. Example: allowed ["a","b"]
     * with current ["c","b"] passes; with no current ids it fails. The DAO query runs even when no
     * filter applies.
     */
    public boolean passesPoiFilter(ArrayList<String> allowedIds) {
        ArrayList<String> elements = GeofenceDao.getInstance(GeofenceDbHelper.getInstance(application.getApplicationContext())).queryIdsAt(EventStore.getInstance(application.getApplicationContext()));

        if (allowedIds != null && allowedIds.size() > 0) {
            for (String poiId : elements) {
                if (allowedIds.contains(poiId)) {
                    return true;
                }
            }
            return false;
        }

        return true;
    }

    /**
     * The global cap counts all views within the window gTimedelta handed to the store. A maximum
     * of -1 means unlimited. Example: max 3 with 2 views passes, with 3 views fails; max 0 fails
     * once the count is 0 or more.
     */
    private boolean passesGlobalCountLimit(InAppMessage message) {
        int maxCount = message.gMaxViewsPerTimedelta;
        int days = message.gTimedelta;

        int count = (int) InAppMessageStore.getInstance(InAppDatabaseHelper.getInstance(application.getApplicationContext())).countViewsWithinSeconds(days);
        SdkLog.logByLevel(SdkLog.DEBUG, "Count: " + count + "; max count: " + maxCount);

        return count < maxCount || maxCount == -1;
    }

    /**
     * Messages with a null or empty category skip the category cap entirely, as they also do in
     * passesSessionCategoryLimit.
     */
    private boolean passesCategoryCountLimit(InAppMessage message) {
        String category = message.category;
        int maxCount = message.cMaxViewsPerTimedelta;
        int days = message.cTimedelta;

        if (category == null || category.equals("")) {
            return true;
        }

        int count = (int) InAppMessageStore.getInstance(InAppDatabaseHelper.getInstance(application.getApplicationContext())).countCategoryViewsWithinSeconds(category, days);
        SdkLog.logByLevel(SdkLog.DEBUG, "Count: " + count + "; max count: " + maxCount);

        return count < maxCount || maxCount == -1;
    }

    /**
     * Counts views of the same category within the current session id, against
     * cMaxViewsPerSession; -1 means unlimited.
     */
    private boolean passesSessionCategoryLimit(InAppMessage message, String sessionId) {
        String category = message.category;
        int maxCount = message.cMaxViewsPerSession;

        if (category == null || category.equals("")) {
            return true;
        }

        int count = (int) InAppMessageStore.getInstance(InAppDatabaseHelper.getInstance(application.getApplicationContext())).countCategoryViewsInSession(category, sessionId);
        SdkLog.logByLevel(SdkLog.DEBUG, "Count: " + count + "; max count: " + maxCount);

        return count < maxCount || maxCount == -1;
    }

    /**
     * Per-message cap over the mTimedelta window passed to the store; the long count is narrowed
     * to int before comparing.
     */
    private boolean passesMessageIdCountLimit(InAppMessage message) {
        String messageId = message.id;
        int maxCount = message.mMaxViewsPerTimedelta;
        int days = message.mTimedelta;

        int count = (int) InAppMessageStore.getInstance(InAppDatabaseHelper.getInstance(application.getApplicationContext())).countMessageViewsWithinSeconds(messageId, days);
        SdkLog.logByLevel(SdkLog.DEBUG, "Count: " + count + "; max count: " + maxCount);

        return count < maxCount || maxCount == -1;
    }

    /**
     * Per-message cap within the current session; -1 means unlimited.
     */
    private boolean passesSessionMessageLimit(InAppMessage message, String sessionId) {
        String messageId = message.id;
        int maxCount = message.mMaxViewsPerSession;

        int count = (int) InAppMessageStore.getInstance(InAppDatabaseHelper.getInstance(application.getApplicationContext())).countMessageViewsInSession(messageId, sessionId);
        SdkLog.logByLevel(SdkLog.DEBUG, "Count: " + count + "; max count: " + maxCount);

        return count < maxCount || maxCount == -1;
    }

    /**
     * Caps views of any message within the current session, using gMaxViewsPerSession; -1 means
     * unlimited.
     */
    private boolean passesSessionCountLimit(InAppMessage message, String sessionId) {
        Context context = application.getApplicationContext();
        int maxCount = message.gMaxViewsPerSession;

        int count = (int) InAppMessageStore.getInstance(InAppDatabaseHelper.getInstance(context)).countViewsInSession(sessionId);
        SdkLog.logByLevel(SdkLog.DEBUG, "Count: " + count + "; max count: " + maxCount);

        return count < maxCount || maxCount == -1;
    }

    /**
     * Background here means AppUsageMonitor reports no current activity.
     */
    private boolean isAppInBackground() {
        return getCurrentActivity() == null;
    }

    private boolean isKeyboardVisible() {
        return false;
    }

    /**
     * Throws NullPointerException if there is no current activity, so callers check
     * isAppInBackground first.
     */
    private boolean isPortrait() {
        return getCurrentActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Retrieves the singleton version of the in-app message manager.
     *
     * @param application The app application
     * @return the manager instance
     */
    public static synchronized InAppMessageManager getInstance(Application application) {
        // The method is synchronized so concurrent first calls build only one instance; the
        // Application passed on any later call is ignored.
        if (instance == null) {
            instance = new InAppMessageManager(application);
        }

        return instance;
    }

    /**
     * Each startup message is handled in store order. Because showing is set only inside onShow,
     * several messages from this loop can pass canShowNow, and the isShowing re-check in onShow
     * then lets only the first to reach it display.
     */
    public void verifyLaunchMessages() {
        SdkLog.logByLevel(SdkLog.DEBUG, "verifyLaunchInAppsAndShow");

        try {
            // An exception from the store or a message check ends the loop early and is reported.
            ArrayList<InAppMessage> messages = InAppMessageStore.getInstance(InAppDatabaseHelper.getInstance(application.getApplicationContext())).getStartupMessages();
            for (InAppMessage message : messages) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Verify if should show message: " + message.id);
                verifyAndShow(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logError(application.getApplicationContext(), e);
        }
    }

    /**
     * Stamped before loading so the timeouts of these messages count from this call; because the
     * field is shared, a newer trigger also resets the baseline for any message still waiting for
     * validation.
     */
    public void verifyTriggeredMessages(String event) {
        lastTriggerTime = Calendar.getInstance().getTime().getTime();
        SdkLog.logByLevel(SdkLog.DEBUG, "verifyTriggeredInAppsAndShow");

        try {
            ArrayList<InAppMessage> messages = InAppMessageStore.getInstance(InAppDatabaseHelper.getInstance(application.getApplicationContext())).getMessagesByEvent(event);
            for (InAppMessage message : messages) {
                SdkLog.logByLevel(SdkLog.DEBUG, "Verify if should show message: " + message.id);
                verifyAndShow(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logError(application.getApplicationContext(), e);
        }
    }

    public boolean isShowing() {
        return showing;
    }

    private Activity getCurrentActivity() {
        // Returns whatever activity AppUsageMonitor currently tracks, or null when none is
        // tracked.
        return AppUsageMonitor.getInstance().getCurrentActivity();
    }

    /**
     * Reports runtime exception to the application's logger.
     *
     * @param context   the app context
     * @param exception the raised exception
     */
    private static void logError(final Context context, final Exception exception) {
        // Forwards to ErrorReporter with the application context.
        ErrorReporter.report(context, exception);
    }

    /*******************************************************************************************************************
     * Analytics Recording                                                                                             *
     *******************************************************************************************************************/

    /**
     * Marks the message as "shown" in the analytics and local management solutions.
     *
     * @param message The currently displayed message
     * @param context The application context
     */
    private static void markMessageShown(final InAppMessage message, final Context context) {
        // Sent first and outside the try, so the show event goes out even if the listener or the
        // database write below fails.
        sendShowEvent(context, message);

        try {
            if (SdkController.getInAppMessageHandler() != null) {
                InAppMessage.MessageEvent show = new InAppMessage.MessageEvent(message.id);
                SdkController.getInAppMessageHandler().onShown(show);
            }

            // Defaulting to an empty string routes a missing id to the else branch, so no view is
            // recorded and the count limits do not see this display.
            String sessionId = ConfigStore.getString("fsSessionID", "", context);

            if (sessionId != null && !sessionId.equals("")) {
                // This recorded view is what the count checks in passesAllRules read for later
                // messages.
                InAppMessageStore.getInstance(InAppDatabaseHelper.getInstance(context)).recordView(message, sessionId);
            } else {
                Log.e("MessagingSDK", "Could not determine session id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendShowEvent(Context context, final InAppMessage message) {
        // The event payload holds one entry, message_id.
        new EventReporter().logInAppMessageEvent(context, "inAppMessageShow", new HashMap<String, String>() {{
            put("message_id", message.id);
        }});
    }

    private static void sendDismissEvent(Context context, final InAppMessage message) {
        new EventReporter().logInAppMessageEvent(context, "inAppMessageDismiss", new HashMap<String, String>() {{
            put("message_id", message.id);
        }});
    }

    /**
     * Used by the static action handler, which knows only the message id, when an action lists
     * dismiss.
     */
    private static void sendDismissEventForId(Context context, final String messageId) {
        new EventReporter().logInAppMessageEvent(context, "inAppMessageDismiss", new HashMap<String, String>() {{
            put("message_id", messageId);
        }});
    }

    /**
     * Handles a user's action in the message's UI, sending the appropriate analytics events.
     *
     * @param activity  the containing activity
     * @param messageId the message ID
     * @param action    the action object, containing the specific action details
     */
    public static void handleAction(final Activity activity, String messageId, final HashMap<String, Object> action) {
        // Same as handleActionWithExtras with no extra fields.
        handleActionWithExtras(activity, messageId, action, null);
    }

    /**
     * Handles a user's action in the message's UI, sending the appropriate analytics events.
     *
     * @param activity    the containing activity
     * @param messageId   the message ID
     * @param action      the action object, containing the specific action details
     * @param extraFields any optional extra fields that need be added to the event
     */
    public static void handleActionWithExtras(final Activity activity, final String messageId, final HashMap<String, Object> action, HashMap<String, Object> extraFields) {
        // The action map is read under the keys id, text, partnerTag, deeplink and actions; a
        // non-String value under the first four throws ClassCastException to the caller.
        final String buttonId = (String) action.get("id");
        final String buttonName = (String) action.get("text");
        final String partnerTag = (String) action.get("partnerTag");
        // A non-empty partner tag is stored as true under that key and unsent values are synced at
        // once.
        if (partnerTag != null && !partnerTag.equals("")) {
            KeyValueManager keyValueManager = new KeyValueManager(activity.getApplicationContext());
            keyValueManager.setBoolean(partnerTag, true);
            keyValueManager.syncUnsent();
        }
        final String deeplink = (String) action.get("deeplink");

        // Starts as an empty list; if the value under actions is not an ArrayList the cast throws,
        // the assignment is skipped and the empty list remains. A missing key leaves null, which
        // the size check below handles.
        ArrayList actions = new ArrayList();
        try {
            actions = (ArrayList) action.get("actions");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MessagingSDK", e.toString());
        }

        // Extra fields are merged afterwards with putAll, so an extra under message_id, button_id
        // or button_name overrides the value set here.
        HashMap<String, Object> event = new HashMap<String, Object>() {{
            put("message_id", messageId);
            put("button_id", buttonId);
            put("button_name", buttonName);
        }};

        if (extraFields != null) {
            event.putAll(extraFields);
        }

        // The action event is sent before any navigation or permission prompt.
        sendActionEvent(event, activity.getApplicationContext());

        // A deeplink accepted by PushTokenValidator takes precedence: the view intent starts and
        // the actions list is ignored. Example: a valid deeplink with actions ["dismiss"] sends no
        // dismiss event from here.
        if (PushTokenValidator.isValid(deeplink)) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)));
        } else if (actions != null && actions.size() > 0) {
            // The three action names are independent, so any combination runs, in the order
            // location, dismiss, rating.
            if (actions.contains("request_location")) {
                requestLocationPermission(activity);
            }
            if (actions.contains("dismiss")) {
                sendDismissEventForId(activity.getApplicationContext(), messageId);
            }
            if (actions.contains("store_rating")) {
                requestAppReview(activity);
            }
        }

        // The host listener is told of every action, after the deeplink or action handling above.
        if (SdkController.getInAppMessageHandler() != null) {
            InAppMessage.ActionEvent act = new InAppMessage.ActionEvent(messageId, action);
            SdkController.getInAppMessageHandler().onAction(act);
        }

        // Cleared here directly, so a new message can pass canShowNow after an action even if
        // onFinish has not run yet.
        showing = false;
    }

    /**
     * On API 23 and later, missing fine location is requested, together with background location
     * on API 29 and later, all with request code 122. When every needed permission is already held
     * and location services are on, SdkController.checkLocationPermission takes over.
     */
    static public void requestLocationPermission(final Activity activity) {
        // True when fine location is already granted.
        boolean attemptGrant = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!attemptGrant) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    }, 122);
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }, 122);
                }
            } else {
                // Fine location is granted; on API 29 and later background location must also be
                // held before handing off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    boolean attemptGrantBg = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    if (!attemptGrantBg) {
                        ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_BACKGROUND_LOCATION
                        }, 122);
                    } else if (PermissionUtils.isLocationEnabled(activity.getApplicationContext())) {
                        SdkController.checkLocationPermission(activity.getApplicationContext());
                    }
                } else if (PermissionUtils.isLocationEnabled(activity.getApplicationContext())) {
                    // Below API 29 there is no separate background permission, so fine location
                    // alone is enough.
                    SdkController.checkLocationPermission(activity.getApplicationContext());
                }
            }
        } else {
            // if API lower than 23, then only check for location, as install time is when the permission is granted
            if (PermissionUtils.isLocationEnabled(activity.getApplicationContext())) {
                SdkController.checkLocationPermission(activity.getApplicationContext());
            }
        }
    }

    /**
     * Two asynchronous Play steps: requestReviewFlow obtains a ReviewInfo, then launchReviewFlow
     * runs it on the activity. A failed first step only logs.
     */
    static public void requestAppReview(final Activity activity) {
        final ReviewManager manager = ReviewManagerFactory.create(activity.getApplicationContext());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // Logged whenever the launch task completes; the Play review API does
                            // not report whether the dialog appeared or a review was left.
                            Log.i("MessagingSDK", "Successfully asked for app review");
                        }
                    });
                } else {
                    Log.e("MessagingSDK", "Could not ask for app review");
                }
            }
        });
    }

    /**
     * Sends the action event to the analytics server.
     *
     * @param action  the action object
     * @param context the app context
     */
    private static void sendActionEvent(final HashMap<String, Object> action, Context context) {
        // Sent under the event name inAppMessageAction with the map built in
        // handleActionWithExtras.
        new EventReporter().logInAppMessageEvent(context, "inAppMessageAction", action);
    }

    /*******************************************************************************************************************
     * Date and Time Checking Methods                                                                                  *
     *******************************************************************************************************************/

    /**
     * Verifies whether the current date and time allows the showing of the message, given the day/time constraints in
     * the {@code range} object.
     *
     * @param rangeJson the restrictions on the date and time
     * @return {@code true} if the range restrictions are adequate to display the message
     */
    public static boolean isWithinDayRange(JsonObject rangeJson) throws ParseException {
        // Keys of rangeJson are Calendar.DAY_OF_WEEK values as strings, from "1" for Sunday to "7"
        // for Saturday, and each value is a list of [start, end] "HH:mm" pairs. Example:
        // {"2":[["09:00","17:00"]]} checks the hours on Monday and returns false on any other day.
        Calendar cal = Calendar.getInstance();
        int weekDay = cal.get(Calendar.DAY_OF_WEEK);

        // A null or empty object means no day restriction; a non-empty object that lacks today's
        // key rejects the message.
        if (rangeJson != null && rangeJson.size() > 0) {
            JsonElement interval = rangeJson.get(String.valueOf(weekDay));

            if (interval != null) {
                Type type = new TypeToken<ArrayList<ArrayList<String>>>() {
                }.getType();
                // A value of the wrong shape makes Gson throw a runtime exception, which
                // passesAllRules catches and turns into false.
                ArrayList<ArrayList<String>> timeIntervals = new Gson().fromJson(interval, type);

                return isWithinTimeRange(timeIntervals);
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * @param timeIntervals A list of time intervals in which the message can be shown
     * @return {@code true} if the current time is within an accepted day/time combination
     */
    @SuppressLint("SimpleDateFormat")
    public static boolean isWithinTimeRange(ArrayList<ArrayList<String>> timeIntervals) throws ParseException {
        // Example: interval ["09:30","17:15"] at 09:05 gives hour 9 >= 9 and passes; at 17:50 the
        // hour 17 <= 17 also passes.
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        if (timeIntervals != null && timeIntervals.size() > 0) {
            for (ArrayList<String> timeRequirements : timeIntervals) {
                // Each interval needs at least two entries or get throws
                // IndexOutOfBoundsException; entries after the second are ignored.
                String minTime = timeRequirements.get(0);
                String maxTime = timeRequirements.get(1);

                Calendar minCal = Calendar.getInstance();
                minCal.setTime(sdf.parse(minTime));
                // Only hour fields are compared, both ends included; minutes are not used.
                int minHour = minCal.get(Calendar.HOUR_OF_DAY);

                Calendar maxCal = Calendar.getInstance();
                // An end of "00:00" means end of day: it is parsed as 23:59:59 so the end hour
                // becomes 23. Example: ["18:00","00:00"] at 22:40 passes.
                if (maxTime.equals("00:00")) {
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat maxTimeSdf = new SimpleDateFormat("HH:mm:ss");
                    maxCal.setTime(maxTimeSdf.parse("23:59:59"));
                } else {
                    maxCal.setTime(sdf.parse(maxTime));
                }
                int maxHour = maxCal.get(Calendar.HOUR_OF_DAY);

                if (hour >= minHour && hour <= maxHour) {
                    return true;
                }
            }
            // No listed interval contained the current hour.
            return false;
        } else { // there isn't a specific time requirement
            // A null or empty interval list, including an empty array stored for today, places no
            // time restriction.
            return true;
        }
    }
}
