/*
 * Keeps the name and MAC of a piano in the app's private preferences file under two keys; clear
 * drops both together. Each write is its own apply, which updates the in-memory value at once, so
 * a get right after a save sees it. Until a save, or after clear, both getters return null.
 */
package com.jalritec.blepiano;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the name and MAC of the last connected piano, so autoConnect can reconnect to it.
 */
public class PianoMacKeeper {
    private static final String PREFS_NAME = "piano_mac_keeper";
    private static final String KEY_NAME = "piano_name";
    private static final String KEY_MAC = "piano_mac";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void savePianoName(Context context, String name) {
        prefs(context).edit().putString(KEY_NAME, name).apply();
    }

    public static void savePianoMac(Context context, String mac) {
        prefs(context).edit().putString(KEY_MAC, mac).apply();
    }

    public static String getPianoName(Context context) {
        return prefs(context).getString(KEY_NAME, null);
    }

    public static String getPianoMac(Context context) {
        return prefs(context).getString(KEY_MAC, null);
    }

    public static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }
}
