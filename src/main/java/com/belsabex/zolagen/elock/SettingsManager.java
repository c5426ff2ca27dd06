/*
 * Persists the app's settings in one private SharedPreferences file, PREFS_NAME, through paired
 * static setters and getters keyed by the KEY_ constants. Every call reopens the file from the
 * given Context. The widget providers, UnlockBroadCastReceiver and UnlockService therefore share
 * state only through this file, except unlockingSuccessfull, which is kept in memory. Getters
 * return fixed defaults when a key was never written. Setters write asynchronously, except
 * setLockIdentifier.
 */
package com.belsabex.zolagen.elock;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {

    public static final String PREFS_NAME = "ebrava_prefs";

    public static final String KEY_LANGUAGE = "key_language";
    public static final String KEY_USER_ID = "key_user_id";
    public static final String KEY_AUTO_UNLOCK_DISTANCE = "key_auto_unlock_distance";
    public static final String KEY_AUTO_UNLOCK_INTERVAL = "key_auto_unlock_interval";
    public static final String KEY_AUTO_UNLOCK = "key_auto_unlock";
    public static final String KEY_MAC = "key_mac";
    public static final String KEY_LOCK_MAC = "key_lock_mac";
    public static final String KEY_PROTECTED_APP = "key_protected_app";
    public static final String KEY_LOCK_IDENTIFIER = "key_lock_identifier";
    public static final String KEY_UNLOCK_ELEVATOR = "key_unlock_elevator";

    /**
     * Kept only in memory and lost when the process dies. UnlockBroadCastReceiver clears it after
     * sending a widget door request and reads it ten seconds later to decide whether to show the
     * failure toast.
     */
    public static boolean unlockingSuccessfull = false;

    public static void setLanguage(Context ctx, String string){
        sharedPreferencesEditor(ctx).putString(KEY_LANGUAGE, string).apply();
    }

    public static void setAppProtection(Context ctx, boolean bool) {
        sharedPreferencesEditor(ctx).putBoolean(KEY_PROTECTED_APP, bool).apply();
    }

    public static void setUserId(Context ctx, int id) {
        sharedPreferencesEditor(ctx).putInt(KEY_USER_ID, id).apply();
    }

    public static void setMac(Context ctx, String mac) {
        sharedPreferencesEditor(ctx).putString(KEY_MAC, mac).apply();
    }

    public static void setLockMac(Context ctx, String mac) {
        sharedPreferencesEditor(ctx).putString(KEY_LOCK_MAC, mac).apply();
    }

    public static void setLockIdentifier(Context ctx, String mac) {
        // Uses commit rather than apply, so the identifier is on disk before the call returns; the
        // boolean result is ignored.
        sharedPreferencesEditor(ctx).putString(KEY_LOCK_IDENTIFIER, mac).commit();
    }

    public static void setAutoLockDistance(Context ctx, int distance) {
        sharedPreferencesEditor(ctx).putInt(KEY_AUTO_UNLOCK_DISTANCE, distance).apply();
    }

    public static void setAutoLockInterval(Context ctx, int interval) {
        sharedPreferencesEditor(ctx).putInt(KEY_AUTO_UNLOCK_INTERVAL, interval).apply();
    }

    public static void setAutoUnlock(Context ctx, boolean isOn) {
        sharedPreferencesEditor(ctx).putBoolean(KEY_AUTO_UNLOCK, isOn).apply();
    }

    public static void setUnlockElevator(Context ctx, boolean isOn) {
        sharedPreferencesEditor(ctx).putBoolean(KEY_UNLOCK_ELEVATOR, isOn).apply();
    }

    public static String getLanguage(Context ctx){
        return sharedPreferences(ctx).getString(KEY_LANGUAGE, null);
    }

    public static boolean getAppProtection(Context ctx) {
        return sharedPreferences(ctx).getBoolean(KEY_PROTECTED_APP, false);
    }

    public static int getUserId(Context ctx) {
        // Returns -1 when no user id has been stored.
        return sharedPreferences(ctx).getInt(KEY_USER_ID, -1);
    }

    public static String getMac(Context ctx) {
        return sharedPreferences(ctx).getString(KEY_MAC, null);
    }

    public static String getLockMac(Context ctx) {
        return sharedPreferences(ctx).getString(KEY_LOCK_MAC, null);
    }

    public static String getLockIdentifier(Context ctx) {
        return sharedPreferences(ctx).getString(KEY_LOCK_IDENTIFIER, null);
    }

    public static int getAutoLockDistance(Context ctx) {
        // The default of -80 is an RSSI threshold. UnlockService counts a scan as near when rssi
        // >= this value, so -70 passes and -85 does not.
        return sharedPreferences(ctx).getInt(KEY_AUTO_UNLOCK_DISTANCE, -80);
    }

    public static int getAutoLockInterval(Context ctx) {
        // UnlockService reads this as the minimum gap in seconds between unlock attempts, five by
        // default.
        return sharedPreferences(ctx).getInt(KEY_AUTO_UNLOCK_INTERVAL, 5);
    }

    public static boolean getAutoUnlock(Context ctx) {
        return sharedPreferences(ctx).getBoolean(KEY_AUTO_UNLOCK, false);
    }

    public static boolean getUnlockElevator(Context ctx) {
        return sharedPreferences(ctx).getBoolean(KEY_UNLOCK_ELEVATOR, false);
    }

    public static SharedPreferences sharedPreferences(Context ctx) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor sharedPreferencesEditor(Context ctx) {
        return sharedPreferences(ctx).edit();
    }
}
