/*
 * Background task that POSTs the device id and login token to a profile endpoint. LoginManager
 * starts it after a successful login. On completion it looks for a reply of the form "ok:"
 * followed by a JSON array. It copies eight string fields of the first object into UserSession's
 * static setters and then calls onSyncChanged(true). An empty reply, any other reply or a JSON
 * error leads to onSyncChanged(false).
 */
package com.pelbevik.remote_wifi_mouse.f;

import android.net.Uri;
import android.os.AsyncTask;

import com.pelbevik.remote_wifi_mouse.App;
import com.pelbevik.remote_wifi_mouse.NetworkUtil;
import com.pelbevik.remote_wifi_mouse.SslSocketProvider;
import com.pelbevik.remote_wifi_mouse.data.model.UserSession;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFetchTask extends AsyncTask<Void, Void, Void> {
    /**
     * Collects the reply body; it stays empty when there is no network or the request throws.
     */
    String response = "";
    /**
     * The token is set by LoginManager before execute is called.
     */
    String token = "";
    String deviceName = "";
    char[] urlChars = {':','t','p','b','r','a','i','n','.','m','e','c','k','l'};
    /**
     * Built once per instance by joining literals with entries of urlChars.
     */
    private final String url = "h" + urlChars[1] + urlChars[1] + urlChars[2] + "s" + urlChars[0] + "//" + urlChars[3]+urlChars[4]+urlChars[5] +urlChars[6]+urlChars[7]+urlChars[5] +urlChars[8]+urlChars[9] +urlChars[10] + "/" + urlChars[13] + "og" +urlChars[6]+urlChars[7] + "/" + "getup" + urlChars[8] + urlChars[2]+"h"+urlChars[2];

    @Override
    protected Void doInBackground(Void... params) {
        try
        {
            response = "";

            if (!NetworkUtil.isNetworkAvailable(App.getInstance())) {
                // Leaves response empty, which onPostExecute reports as a failed sync.
                return null;
            }

            //Define URL thru string and then get URL object (required to create HTTPS connection)
            URL urlO = new URL(this.url);
            //Create HttpsURLConnection object
            HttpsURLConnection conn = (HttpsURLConnection) urlO.openConnection();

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
                            .appendQueryParameter("dev", deviceName)
                            .appendQueryParameter("ck", token);

            // The encoded body has the form "dev=...&ck=...".
            String query = builder.build().getEncodedQuery();

            //Write and send information to server
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();

            //Get data back from server
            conn.getResponseCode();
            InputStream is = conn.getInputStream();
            // For an error status, getInputStream throws and the catch below runs, so
            // onPostExecute sees no "ok:" prefix.
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                // Lines are joined without separators, because readLine drops the line
                // terminators.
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

        // The prefix test uses trimmed text, while the cut below uses indexOf on the untrimmed
        // text. For example, " ok:[{...}]" gives index 1 + 3, which leaves "[{...}]".
        if(response.trim().startsWith("ok:")) {
            try {
                response = response.substring(response.indexOf("ok:") + 3, response.length());

                JSONArray jsonarray = new JSONArray(response);
                // Only the first element is read; an empty array makes getJSONObject throw, which
                // reports false.
                JSONObject jsonobject = jsonarray.getJSONObject(0);

                // A missing key makes getString throw before any setter runs, so UserSession is
                // left untouched on that path.
                String lastName = jsonobject.getString("lname");
                String firstName = jsonobject.getString("fname");
                String city = jsonobject.getString("city");
                String country = jsonobject.getString("country");
                String gender = jsonobject.getString("gender");
                String birthdate = jsonobject.getString("birthdate");
                String email = jsonobject.getString("email");
                String area = jsonobject.getString("area");

                UserSession.setArea(area);
                UserSession.setCity(city);
                UserSession.setCountry(country);
                UserSession.setEmail(email);
                UserSession.setBirthdate(birthdate);
                UserSession.setFirstName(firstName);
                UserSession.setLastName(lastName);
                UserSession.setGender(gender);
                // Called only after all eight setters, so anyone notified sees a complete profile.
                UserSession.onSyncChanged(true);
            } catch (JSONException e) {
                e.printStackTrace();
                UserSession.onSyncChanged(false);
            }
        }else{
            UserSession.onSyncChanged(false);
        }

    }
}
