/*
 * Runs a credential login and, on success, saves an encrypted copy of the server response and
 * starts a profile fetch. submitCredentials reads the device id stored under "diu" and launches a
 * LoginTask on LoginActivity.instance. processLogin reads that task's response field, so it must
 * be called after the task has finished. A response starting with "lsuccess:" yields Success; an
 * empty response or any other text yields Error.
 */
package com.pelbevik.remote_wifi_mouse.f;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelbevik.remote_wifi_mouse.SettingsStore;
import com.pelbevik.remote_wifi_mouse.data.model.UserSession;
import com.pelbevik.remote_wifi_mouse.ui.login.LoginActivity;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.SecretKey;

public class LoginManager {
    public String result = "";
    LoginTask loginTask;

    /**
     * The task runs asynchronously, so this returns the current value of result (initially "")
     * before any response exists.
     */
    private String startLoginTask(String uName, String psw, String hwid) {
        loginTask = new LoginTask(LoginActivity.instance);
        loginTask.username = uName;
        loginTask.password = psw;
        loginTask.deviceName = hwid;
        loginTask.execute();

        return this.result;
    }
    /**
     * The Context argument is ignored; the shared preferences from SettingsStore are returned,
     * which are null until a SettingsStore has been constructed.
     */
    private static SharedPreferences getPrefs(Context con) {
        return SettingsStore.getPrefs();
    }

    public void submitCredentials(String uName, String psw)
    {
        // Any exception here is dropped without logging, so a failure only shows up later when
        // processLogin finds no response.
        try {
            SharedPreferences prefs = getPrefs(LoginActivity.appContext);
            String hwid = prefs.getString("diu", null);

            startLoginTask(uName, psw, hwid);

        }catch(Exception ex){

        }
    }

    public Result<UserSession> processLogin() {
            // Needs the LoginTask created by submitCredentials. Its response is "" while the task
            // is still running.
            String response = loginTask.response;
            SharedPreferences prefs = getPrefs(LoginActivity.appContext);
            SharedPreferences.Editor editor = prefs.edit();
            String hwid = prefs.getString("diu", null);

            // LoginTask leaves the response empty when there is no network or the request throws,
            // so both cases end up here.
            if(response == null || response.equals("")) {
                return new Result.Error(new IOException("Result NULL/Network Error"));
            }

            if(response.trim().startsWith("lsuccess:"))
            {
                try {
                    byte[] iv = new byte[16];
                    new SecureRandom().nextBytes(iv);

                    // Arrays.toString writes the bytes as text such as "[12, -7, 0]", and the
                    // lines below parse that text back into bytes.
                    String ivText = Arrays.toString(iv);
                    editor.putString("mba", ivText);
                    editor.commit();
                    //retrieve iv
                    ivText = prefs.getString("mba", null);

                    if(ivText == null)
                        return new Result.Error(new IOException("Error logging in"));

                    // For example, "[12, -7, 0]" becomes "12, -7, 0", which is split on ", " and
                    // parsed into the bytes {12, -7, 0}.
                    ivText = ivText.substring(1, ivText.length()-1);
                    String[] ivParts = ivText.split(", ");
                    byte[] ivBytes = new byte[ivParts.length];
                    for(int i =0; i< ivParts.length; i++){
                        ivBytes[i] = Byte.parseByte(ivParts[i]);
                    }

                    // AES key of at most 32 characters from a random UUID
                    String uuid = UUID.randomUUID().toString().replaceAll("-", "");
                    // A UUID with its hyphens removed has 32 hex characters, so pass is always 32
                    // characters, which makes makeKey produce an AES-256 key.
                    String pass = uuid.substring(0, Math.min(uuid.length(), 32));

                    final SecretKey secretKey = AesCipher.makeKey(pass);
                    // The token is the text after the first "lsuccess:", which is 9 characters
                    // long; "lsuccess:abc" gives "abc".
                    String token = response.substring(response.indexOf("lsuccess:") + 9, response.length());

                    // The prefix is added before encryption, and the prefixed text also appears in
                    // the UserSession built below.
                    response = "0100000000000199" + response;

                    // ivBytes is overwritten with a new random IV inside encrypt, and that IV
                    // is not written back to "mba".
                    editor.putString("kc", AesCipher.encrypt("AES/CBC/PKCS5Padding", response, secretKey, ivBytes));
                    // The key string is stored under "ps" next to the ciphertext under "kc".
                    editor.putString("ps", pass);

                    // commit writes synchronously, so the values are on disk before the profile
                    // fetch starts.
                    editor.commit();

                    // The fetch runs in the background and reports its outcome through
                    // UserSession.onSyncChanged.
                    ProfileFetchTask profileFetchTask = new ProfileFetchTask();
                    profileFetchTask.token = token;
                    profileFetchTask.deviceName = hwid;
                    profileFetchTask.execute();
                }catch (Exception e) {
                    e.printStackTrace();
                }

                // Success is returned even when the block above threw, because the catch only
                // prints the exception.
                return new Result.Success<>(new UserSession(java.util.UUID.randomUUID().toString(), "result" + response));
            }
            else
            {
                return new Result.Error(new IOException("Invalid username or password."));
            }
    }
}
