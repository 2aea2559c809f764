/*
 * Persists the app's user settings in a private SharedPreferences file, with one static getter and
 * setter per key. Every access goes through App.getContext, so it works only after App.onCreate
 * has set the application. Each setter uses apply, so the in-memory value changes at once and the
 * disk write happens asynchronously. The getters supply defaults when a key was never written, and
 * App reads several of them each time a beacon scan is ranged.
 */
package com.miverel.neocare.app;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("unused")
public class Preferences {

    private static final String PREF_NAME = "Preferences";
    private static final String KEY_SPLASH_TIMEOUT = "SplashTimeout";
    private static final String KEY_SERVER_MIVEREL = "ServerMiverel";
    private static final String KEY_LICENSE = "License";
    private static final String KEY_REGISTRATION_ID = "RegistrationId";
    private static final String KEY_MINIMUM_DISTANCE = "MinimumDistance";
    private static final String KEY_VIBRATOR = "Vibrator";
    private static final String KEY_SOUND = "Sound";
    private static final String KEY_TIMEOUT = "Timeout";

    private Preferences() {
    }

    private static SharedPreferences getSharedPreferences() {
        return App.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static void setTimeoutSplashScreen(int duration) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_SPLASH_TIMEOUT, duration);
        editor.apply();
    }

    /**
     * Stored as an int and widened to long on return; the default is 2000.
     */
    public static long getTimeoutSplashScreen() {
        return getSharedPreferences().getInt(KEY_SPLASH_TIMEOUT, 2000);
    }

    public static void setServerMiverel(String name) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_SERVER_MIVEREL, name);
        editor.apply();
    }

    public static String getServerMiverel() {
        // Default server host used by App.sendEvent until setServerMiverel stores another one.
        return getSharedPreferences().getString(KEY_SERVER_MIVEREL, "2.alerts.example");
    }

    public static void setLicense(String license) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_LICENSE, license);
        editor.apply();
    }

    /**
     * App reads this from index 2 onward to build the advertised beacon ids, so the stored license
     * needs at least 5 characters.
     */
    public static String getLicense() {
        return getSharedPreferences().getString(KEY_LICENSE, "");
    }

    public static void setRegistrationId(String id) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(KEY_REGISTRATION_ID, id);
        editor.apply();
    }

    public static String getRegistrationId() {
        return getSharedPreferences().getString(KEY_REGISTRATION_ID, "");
    }

    public static void setMinimumDistance(float distance) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putFloat(KEY_MINIMUM_DISTANCE, distance);
        editor.apply();
    }

    /**
     * Compared against the ranged beacon distance in App; the default 2 means alerts begin below
     * two metres.
     */
    public static float getMinimumDistance() {
        return getSharedPreferences().getFloat(KEY_MINIMUM_DISTANCE, 2);
    }

    public static void setVibrator(boolean enable) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(KEY_VIBRATOR, enable);
        editor.apply();
    }

    /**
     * Defaults to true, so vibration is part of an alert unless it is turned off.
     */
    public static boolean getVibrator() {
        return getSharedPreferences().getBoolean(KEY_VIBRATOR, true);
    }

    public static void setSound(int id) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_SOUND, id);
        editor.apply();
    }

    /**
     * Resolved through RawSoundFiles.get in App, where a result of -1 means the alert plays no
     * sound.
     */
    public static int getSound() {
        return getSharedPreferences().getInt(KEY_SOUND, 1);
    }

    public static void setTimeout(int delay) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(KEY_TIMEOUT, delay);
        editor.apply();
    }

    /**
     * Holds seconds; App multiplies it by 1000, so the default 5 waits 5000 ms before sending a
     * CARE event.
     */
    public static int getTimeout() {
        return getSharedPreferences().getInt(KEY_TIMEOUT, 5);
    }
}
