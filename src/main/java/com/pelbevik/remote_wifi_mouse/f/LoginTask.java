/*
 * Background task that POSTs form-encoded login fields to an HTTPS endpoint and appends the reply
 * body to response. LoginManager.processLogin reads that field afterwards. The fields sent are
 * usrname, passwrd, dev, winver and cname, with connect and read timeouts of 5 s each. When the
 * task finishes, the activity's login fields are re-enabled whatever the outcome.
 */
package com.pelbevik.remote_wifi_mouse.f;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.pelbevik.remote_wifi_mouse.App;
import com.pelbevik.remote_wifi_mouse.NetworkUtil;
import com.pelbevik.remote_wifi_mouse.SslSocketProvider;
import com.pelbevik.remote_wifi_mouse.ui.login.LoginActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class LoginTask extends AsyncTask<Void, Void, Void> {
        /**
         * This field is cleared at the start of each run. It stays empty when there is no network
         * or any step throws.
         */
        String response = "";
        String username = "";
        String password = "";
        String deviceName = "";
        char[] urlChars = {':','t','p','b','r','a','i','n','.','m','e','c','k','l'};
        /**
         * Built once per instance by joining literals with entries of urlChars.
         */
        private final String loginUrl = "h" + urlChars[1] + urlChars[1] + urlChars[2] + "s" + urlChars[0] + "//" + urlChars[3]+urlChars[4]+urlChars[5] +urlChars[6]+urlChars[7]+urlChars[5] +urlChars[8]+urlChars[9] +urlChars[10] + "/" + urlChars[13] + "og" +urlChars[6]+urlChars[7] + "/" + urlChars[13] + "og" +urlChars[6]+urlChars[7] + "f" + urlChars[2] + urlChars[11]+urlChars[8]+urlChars[2] + "h" + urlChars[2];

        private LoginActivity activity;

        public LoginTask(LoginActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try
            {
                response = "";

                // An early return leaves response empty, which processLogin reports as a network
                // error.
                if (!NetworkUtil.isNetworkAvailable(App.getInstance())) {
                    return null;
                }

                    //Define URL thru string and then get URL object (required to create HTTPS connection)
                    URL url = new URL(loginUrl);
                    //Create HttpsURLConnection object
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                    conn.setReadTimeout(5000);
                    conn.setConnectTimeout(5000);

                // Uses the bundled CA certificate before Android N
                conn.setSSLSocketFactory(new SslSocketProvider().createSocketFactory());

                //create query
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("usrname", username)
                        .appendQueryParameter("passwrd", password)
                        .appendQueryParameter("dev", deviceName)
                        .appendQueryParameter("winver", "Android " + Build.VERSION.RELEASE + " SDK:" + Build.VERSION.SDK_INT)
                        .appendQueryParameter("cname", Build.MANUFACTURER + " " + Build.MODEL);

                // getEncodedQuery percent-encodes each value and joins the pairs with "&", for
                // example "usrname=a%20b&passwrd=...".
                String query = builder.build().getEncodedQuery();

                    //Write and send information to server
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    // getOutputStream has already opened the connection, so this call changes
                    // nothing.
                    conn.connect();

                    //Get data back from server
                    conn.getResponseCode();
                    // For an HTTP error status, getInputStream throws and the catch below runs.
                    // Lines already appended stay in response.
                    InputStream is = conn.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    for (String line = br.readLine(); line != null; line = br.readLine()) {
                        // readLine removes line terminators, so a body of "a\nb" is stored as
                        // "ab".
                        response += line;
                    }
                    br.close();
                    conn.disconnect();
            }catch (Exception ex){
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute already runs on the UI thread, so the runnable runs at once.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Re-enabled whether or not the login succeeded.
                    activity.enableLoginFields();
                }
            });
        }
    }
