/*
 * Keeps process-wide static state: the Application instance, the signed-in user's id, the
 * connection fields and the session check. readSession decrypts the stored "kc" value with a key
 * made from "ps" and keeps the text from "lsuccess:" on. isLoggedIn, loadUserId and logout all
 * build on it, so the stored preferences, not userId, decide whether someone is signed in.
 */
package com.pelbevik.remote_wifi_mouse;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelbevik.remote_wifi_mouse.f.AesCipher;

/**
 * Holds the app-wide state: the signed-in user's id and the PC connection. The session that
 * LoginManager stores is read back here.
 */
public class App extends Application {
    private static App instance;

    public static String userId = "";
    public static String connectedIp = "";
    public static int connectionState;
    public static int connectionMode;

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Throws NullPointerException if called before onCreate has set instance.
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        new SettingsStore(this);
    }

    /** Reads the signed-in user's id back from the stored session. */
    public static void init(Context context) {
        // The context is not used; this only refills userId.
        loadUserId();
    }

    public static void trackScreen(Activity activity, String screenName) {
        Log.i("App", "Screen: " + screenName + " (" + activity.getClass().getSimpleName() + ")");
    }

    /**
     * The stored reply "lsuccess:<token>" behind its 16-character prefix, or null. The IV used to
     * encrypt was not kept, so only the first block, the prefix, decrypts to garbage.
     */
    private static String readSession() {
        SharedPreferences prefs = SettingsStore.getPrefs();
        String kc = prefs.getString("kc", null);
        String ps = prefs.getString("ps", null);
        if (kc == null || ps == null)
            return null;
        try {
            String session = AesCipher.decrypt("AES/CBC/PKCS5Padding", kc, AesCipher.makeKey(ps), new byte[16]);
            int pos = session.indexOf("lsuccess:");
            return pos < 0 ? null : session.substring(pos);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isLoggedIn() {
        // Decrypts afresh on every call; nothing is cached.
        return readSession() != null;
    }

    public static void loadUserId() {
        String session = readSession();
        // "lsuccess:" is 9 characters, so a session "lsuccess:1001" gives the id "1001"; no
        // session gives "".
        userId = session == null ? "" : session.substring(9).trim();
    }

    public static void logout() {
        // commit writes synchronously, so isLoggedIn reports false as soon as this returns.
        SettingsStore.getPrefs().edit().remove("kc").remove("ps").remove("mba").commit();
        userId = "";
    }
}
