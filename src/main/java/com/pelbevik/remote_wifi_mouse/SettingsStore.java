/*
 * Opens the app's "prefs" preference file and keeps it in a static field, so other classes can
 * read it through getPrefs. From Lollipop on it first tries an encrypted file keyed by an
 * AES-256-GCM master key, and it falls back to a plain private file of the same name. getPrefs
 * returns null until some SettingsStore has been constructed. Each new instance replaces the
 * shared field. The IP helpers store a string set under the key "ip_list".
 */
package com.pelbevik.remote_wifi_mouse;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Set;

public class SettingsStore {
    Context context;
    SharedPreferences.Editor editor;
    /**
     * Shared by every instance and every caller of getPrefs; the last constructed SettingsStore
     * decides which file it points to.
     */
    public static SharedPreferences prefs;

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public SettingsStore(Context context) {
        this.context = context;
        initPrefs();
    }

    private void initPrefs() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                MasterKey.Builder builder = new MasterKey.Builder(context);
                builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
                MasterKey mainKey = builder.build();

                prefs = EncryptedSharedPreferences.create(
                        context,
                        "prefs",
                        mainKey,
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
                // On success this return skips the plain fallback below.
                return;
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached below Lollipop, or after the encrypted setup threw a security or I/O exception
        // that was only printed.
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

    }

    public Set<String> getIpList() {
        // Returns null when no set has ever been saved.
        return prefs.getStringSet("ip_list", null);
    }

    public void setIpList(Set<String> ipSet){
        editor = prefs.edit();
        editor.putStringSet("ip_list", ipSet);
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }
}
