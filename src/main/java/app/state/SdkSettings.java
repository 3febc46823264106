/*
 * Central accessor for the SDK's stored settings. Registration data such as persona, partner,
 * contact, push and device ids goes through ConfigStore, while operational flags and counters are
 * read and written directly in default shared preferences. One instance built on the application
 * context is shared, and its only in-memory state is the started flag; every other getter reads
 * storage afresh, so values survive restarts. getAuthToken prefers a key from the manifest
 * meta-data, falls back to the stored partner token, and stops all scheduled alarms when neither
 * passes validation.
 */
package app.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.torromex.flowsensesdk.LocationService.AlarmScheduler;

import app.config.ConfigStore;
import app.core.SdkLog;
import app.payload.PushTokenValidator;

public class SdkSettings {
    /**
     * Held in memory only, so it is false in every new process regardless of stored data.
     */
    private boolean started = false;
    private static SdkSettings instance = null;
    private Context appContext;
    /**
     * Reassigned from default preferences on each access and carries nothing between calls.
     */
    private SharedPreferences prefs;

    public SdkSettings(Context appCtx) {
        this.appContext = appCtx;
    }

    /**
     * Returns null when the package manager cannot find this package, which getAppVersion turns
     * into an empty string.
     */
    private static PackageInfo getPackageInfo(Context context) {

        String packageName = context.getPackageName();
        PackageInfo info;

        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            info = null;
            Log.e("GeoKit", "Error getting package info.", e);
        }

        return info;
    }

    /**
     * Reads the "torromex.api.key" manifest meta-data. Any failure, including an absent meta-data
     * bundle, yields null.
     */
    private String getManifestToken() {
        String token;
        try {
            Context ctx = appContext;
            PackageManager packageManager = ctx.getPackageManager();
            // GET_META_DATA is required for metaData to be filled in.
            ApplicationInfo app = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metadata = app.metaData;
            SdkLog.logByLevel(SdkLog.DEBUG, "Manifest token: [redacted]");
            token = metadata.getString("torromex.api.key");
        } catch (Exception e) {
            token = null;
            Log.i("GeoKit", "Authentication not provided in Manifest");
            Log.i("GeoKit", e.getMessage());
        }

        return token;
    }

    /**
     * The context given on the first call decides the instance; the contexts passed on later calls
     * are ignored.
     */
    public static synchronized SdkSettings getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new SdkSettings(applicationContext.getApplicationContext());
        }
        return instance;
    }

    public boolean isMonitoringAllowed() {
        // Defaults to true when nothing is stored, so monitoring counts as allowed until a stored
        // false says otherwise.
        return ConfigStore.getBoolean("FSAllowedMonitoring", true, appContext);
    }

    public boolean isPushAllowed() {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Defaults to true when nothing has been stored.
        return prefs.getBoolean("FSPush_Allowed", true);
    }

    public boolean isPersonaSet() {
        // Goes through the shared instance, which reads the same stored persona id; a missing id
        // counts as no persona.
        return SdkSettings.getInstance(appContext).getPersonaUuid() != null;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isInsideGeofence() {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Any non-empty stored id counts as inside. The empty default, or storing an empty string
        // through setInsideGeofence, counts as outside.
        return !prefs.getString("FSInsideGeofence", "").equals("");
    }

    public boolean isLocationOn() {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // False until the flag has been stored.
        return prefs.getBoolean("FSIsLocationOn", false);
    }

    public void resetCheckIn() {
        this.setStopSendingCheckIn(false);
        // Together with clearing the stop flag, a first check-in time of 0 matches the default
        // getCheckInFirst returns when nothing is stored.
        this.setCheckInFirst(0L);
    }

    public void setAdEnabled(boolean adEnabled) {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FSad_enabled", adEnabled);
        editor.apply();
    }

    public void setAdvertisingId(String advertisingId) {
        ConfigStore.putString("FSAdvertisingID", advertisingId, appContext);
    }

    public void setPushAllowed(boolean allowed) {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FSPush_Allowed", allowed);
        editor.apply();
    }

    public void setPartnerToken(String partnerToken) {
        ConfigStore.putString("FSPartnerToken", partnerToken, appContext);
    }

    public void setCampaignId(String campaignId) {
        ConfigStore.putString("FSCampaignID", campaignId, appContext);
    }

    public void setCheckInFirst(Long checkIn) {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        // checkIn is unboxed for putLong, so a null argument throws NullPointerException.
        editor.putLong("FSCheckInFirst", checkIn);
        editor.apply();
    }

    public void setEmail(String email) {
        ConfigStore.putString("FSEmail", email, appContext);
    }

    public void setPersonaUuid(String personaUuid) {
        ConfigStore.putString("FSPersonaUUID", personaUuid, appContext);
    }

    public void setInsideGeofence(String insideGeofence) {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("FSInsideGeofence", insideGeofence);
        editor.apply();
    }

    public void setDeviceUniqueId(String deviceUniqueId) {
        ConfigStore.putString("FSDeviceUniqueID", deviceUniqueId, appContext);
    }

    public void setStarted(boolean started){
        this.started = started;
    }

    /**
     * Clears only the in-memory started flag; the stored registration is kept.
     */
    public void reset() {
        // Stored settings are untouched, so isPersonaSet and the other getters still report the
        // saved registration.
        this.started = false;
    }

    public void setLocationOn(boolean locationOn) {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FSIsLocationOn", locationOn);
        editor.apply();
    }

    public void setOsVersion(Integer osVersion) {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        // osVersion is unboxed for putInt, so a null argument throws NullPointerException.
        editor.putInt("OSVersion", osVersion);
        editor.apply();
    }

    public void setPartnerUuid(String partnerUuid) {
        ConfigStore.putString("FSPartnerUUID", partnerUuid, appContext);
    }

    public void setPartnerUserId(String partnerUserId) {
        ConfigStore.putString("FSPartnerUserID", partnerUserId, appContext);
    }

    public void setPhoneNumber(String phoneNumber) {
        ConfigStore.putString("FSPhoneNumber", phoneNumber, appContext);
    }

    public void setPushEnabled(boolean enabled) {
        ConfigStore.putBoolean("FSIsPushEnabled", enabled, appContext);
    }

    public void setPushToken(String token) {
        ConfigStore.putString("FSPushToken", token, appContext);
    }

    public void setStoredSdkVersion(String sdkVersion) {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("FSStoredSDKVersion", sdkVersion);
        editor.apply();
    }

    public void setSentTokenToServer(boolean sentToken) {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FSSentTokenToServer", sentToken);
        editor.apply();
    }

    public void setSentryAllowed(boolean allowed) {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FSSentryAllowed", allowed);
        editor.apply();
    }

    public boolean isAdEnabled() {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // False until a value has been stored.
        return prefs.getBoolean("FSad_enabled", false);
    }

    public void setStopSendingCheckIn(boolean stopSendingCheckIn) {
        Log.i("GeoKit", "Setting stopSendingCheckIn to " + stopSendingCheckIn);

        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("FSStopSendingCheckIn", stopSendingCheckIn);
        editor.apply();
    }

    public String getAdvertisingId() {
        return ConfigStore.getString("FSAdvertisingID", null, appContext);
    }

    public boolean isSentryAllowed() {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Defaults to true when nothing has been stored.
        return prefs.getBoolean("FSSentryAllowed", true);
    }

    public int getAppUsage(Context context) {
        // Reads through the given context rather than the stored one; the count starts at 1 when
        // nothing is stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("FSAppUsage", 1);
    }

    public boolean isStopSendingCheckIn() {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // False until a value has been stored, so check-ins are sent by default.
        return prefs.getBoolean("FSStopSendingCheckIn", false);
    }

    public String getAppVersion() {
        PackageInfo pInfo = getPackageInfo(appContext);
        return pInfo != null ? pInfo.versionName : "";
    }

    public String getPackageName() {
        return appContext.getPackageName();
    }

    public String getAuthToken() {
        String token = this.getManifestToken();

        // The manifest key is used when the validator accepts it; otherwise the stored partner
        // token is tried, with an empty string when none is stored.
        if (!PushTokenValidator.isValid(token)) {
            token = ConfigStore.getString("FSPartnerToken", this.getEmptyValue(), appContext);
        }

        SdkLog.logByLevel(SdkLog.DEBUG, "Auth token: [redacted]");

        // Example: with no manifest key and no stored partner token, the token is empty. If the
        // validator rejects it, every alarm is stopped and an empty string is returned, and each
        // call in that state stops the alarms again.
        if (!PushTokenValidator.isValid(token)) {
            SdkLog.logByLevel(SdkLog.DEBUG, "Invalid auth token");

            AlarmScheduler.getInstance(appContext).stopAll();

            token = this.getEmptyValue();
        }

        return token;
    }

    public String getCampaignId() {
        return ConfigStore.getString("FSCampaignID", null, appContext);
    }

    public Long getCheckInFirst() {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Returns 0 when no first check-in time is stored, the same value resetCheckIn writes.
        return prefs.getLong("FSCheckInFirst", 0L);
    }

    public String getEmail() {
        return ConfigStore.getString("FSEmail", this.getEmptyValue(), appContext);
    }

    public String getPhoneNumber() {
        return ConfigStore.getString("FSPhoneNumber", this.getEmptyValue(), appContext);
    }

    public String getPersonaUuid() {
        // Null here is what isPersonaSet and the key/value sync treat as "no persona".
        return ConfigStore.getString("FSPersonaUUID", null, appContext);
    }

    public String getInsideGeofence() {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // An empty string means no geofence is recorded, the same test isInsideGeofence applies.
        return prefs.getString("FSInsideGeofence", "");
    }

    public String getDeviceUniqueId() {
        return ConfigStore.getString("FSDeviceUniqueID", null, appContext);
    }

    public String getEmptyValue() {
        return "";
    }

    public String getOsName() {
        // Built from the running device's API level, not from the value stored by setOsVersion.
        return "Android_" + Build.VERSION.SDK_INT;
    }

    public Integer getOsVersion() {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Falls back to the running API level until a version has been stored.
        return prefs.getInt("OSVersion", Build.VERSION.SDK_INT);
    }

    public String getPartnerUuid() {
        return ConfigStore.getString("FSPartnerUUID", null, appContext);
    }

    public String getPartnerUserId() {
        return ConfigStore.getString("FSPartnerUserID", this.getEmptyValue(), appContext);
    }

    public String getContactEmail() {
        // Reads the same key as getEmail, so both return the same value.
        return ConfigStore.getString("FSEmail", this.getEmptyValue(), appContext);
    }

    public boolean isPushEnabled() {
        // False until a value has been stored.
        return ConfigStore.getBoolean("FSIsPushEnabled", false, appContext);
    }

    public String getPushToken() {
        return ConfigStore.getString("FSPushToken", null, appContext);
    }

    public String getSdkVersion(){
        return "5.0.5";
    }

    public String getStoredSdkVersion(){
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        // The default marks that no version has been stored yet; the built-in version comes from
        // getSdkVersion.
        return prefs.getString("FSStoredSDKVersion", "0.0.0.0");
    }

    public void incrementAppUsage(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Example: with nothing stored, getAppUsage returns 1, so 2 is written; a stored 5 becomes
        // 6.
        int currentValue = getAppUsage(context) + 1;
        prefs.edit().putInt("FSAppUsage", currentValue).apply();
    }
}
