/*
 * Lets the user choose a PC to control, either by typing its local IP address or from a list of
 * the account's online devices fetched from a web service. On creation it checks the login state,
 * then either hands off to the login screen or starts a background device list request whose
 * result fills the RecyclerView through showDevices. Pressing connect validates the typed address
 * and starts ConnectRunnable on a worker thread. That thread performs a one-line TCP handshake,
 * saves the returned device id to shared preferences and reports a numeric outcome through
 * connectHandler. The handler runs on the UI thread, updates the button and status text, remembers
 * successful addresses for autocomplete and closes the activity on success.
 */
package com.pelbevik.remote_wifi_mouse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbevik.remote_wifi_mouse.data.model.Device;
import com.pelbevik.remote_wifi_mouse.data.model.UserSession;
import com.pelbevik.remote_wifi_mouse.ui.login.LoginActivity;
import com.dd.processbutton.iml.ActionProcessButton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads and writes the shared App fields connectedIp, connectionState and userId, so other screens
 * see the result of a successful connection.
 */
public class ConnectActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private ActionBar actionBar;
    private AutoCompleteTextView ipInput;
    private TextView statusText;
    private TextView deviceStatusText;
    private Button refreshButton;
    private ActionProcessButton connectButton;
    /**
     * Trimmed address from the input box, set on the UI thread before ConnectRunnable starts and
     * read again by the worker and by connectHandler when it is saved.
     */
    private String ipAddress = "";
    private SettingsStore deviceStorage;
    /**
     * Backs ipAdapter directly, so additions here must be followed by notifyDataSetChanged for the
     * suggestions to refresh.
     */
    private ArrayList<String> ipHistory;
    private ArrayAdapter<String> ipAdapter;
    /**
     * Addresses persisted through SettingsStore; replaced by the stored set when one exists, then
     * extended with ipHistory on each successful connection, so duplicates collapse.
     */
    private Set<String> savedAddresses;
    /**
     * First line sent on the socket; the PC side must answer with a line starting "ok:" for the
     * connection to count.
     */
    private String handshakeCommand = "chkconmbapp";
    /**
     * Rebuilt from the JSON array on every showDevices call.
     */
    ArrayList<Device> devices;

    /**
     * Upper-cases only the first character and leaves the rest, so "maker" gives "Maker" while
     * "Maker" is returned unchanged; null or empty input yields an empty string.
     */
    private String capitalize(String str) {
        if (str == null || str.length() == 0)
            return "";

        char first = str.charAt(0);
        if (Character.isUpperCase(first))
            return str;
        else
            return Character.toUpperCase(first) + str.substring(1);
    }


    /**
     * Returns the text after the first occurrence of after; callers check that it is present
     * first, since a missing match makes indexOf return -1 and the cut would start at
     * after.length() - 1 instead.
     */
    private String substringAfter(String str, String after) {
        int pos = str.indexOf(after);
        return str.substring(pos + after.length());
    }

    /**
     * Returns the text before the first occurrence of before; the marker must be present, because
     * indexOf returning -1 makes substring(0, -1) throw StringIndexOutOfBoundsException, so
     * callers test contains first.
     */
    private String substringBefore(String str, String before) {
        int pos = str.indexOf(before);
        return str.substring(0, pos);
    }

    /**
     * True when any active network exists, even one still connecting; isOnline is the stricter
     * check.
     */
    private boolean hasNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Requires the active network to report connected, not merely to exist.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }
    /**
     * Both branches clear the device list by showing an empty array and differ only in the
     * message; the red colour and the visible refresh button are shared so the user can retry.
     */
    private void showConnectionFailure(boolean internet) {
        if (internet) {
            try {
                JSONArray jsonArray = new JSONArray("[]");
                showDevices(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            deviceStatusText.setText("Unable to search devices!");
        } else {
            try {
                JSONArray jsonArray = new JSONArray("[]");
                showDevices(jsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            deviceStatusText.setText("No Internet connection!");


        }
        deviceStatusText.setTextColor(Color.parseColor("#de2209"));
        refreshButton.setVisibility(View.VISIBLE);
    }

    /**
     * Resolves a public host name off the UI thread to tell a missing Internet connection from a
     * failed device search; any lookup exception counts as offline, and onPostExecute reports the
     * result on the UI thread.
     */
    private class InternetCheckTask extends AsyncTask<Void, Void, Void> {
        boolean isConnected = false;

        @Override
        protected Void doInBackground(Void... v) {
            try {
                InetAddress ipaddr = InetAddress.getByName("google.com");
                isConnected = !ipaddr.equals("");
            } catch (Exception e) {
                e.printStackTrace();
                isConnected = false;
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            showConnectionFailure(isConnected);
        }
    }

    /**
     * Avoids repeating the manufacturer when the model already begins with it: manufacturer
     * "maker" with model "M1" gives "Maker M1", and model "maker M1" also gives "Maker M1".
     */
    public String getDeviceModelName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Fetches the account's online devices and posts the outcome to the UI thread from
     * doInBackground itself, which is why onPostExecute is empty.
     */
    private class DeviceListTask extends AsyncTask<Void, Void, Void> {
        String response = "";

        @Override
        protected Void doInBackground(Void... v) {
            try {
                // Errors from URL creation or connection setup are only logged here; the later
                // calls on a null value then throw into the outer catch, which reports a failure.
                URL url = null;
                try {
                    url = new URL("https://devices.example/api/getlst.php");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                HttpsURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpsURLConnection) url.openConnection();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                try {
                    urlConnection.setRequestMethod("POST");
                } catch (ProtocolException e) {
                    e.printStackTrace();
                }
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                // Both the read and the connect timeouts are 10000 ms, so a silent server ends in
                // the outer catch after about ten seconds in either phase.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(10000);
                // The HTTPS connection uses the socket factory built by SslSocketProvider instead
                // of the default one.
                SSLSocketFactory socketFactory = new SslSocketProvider()
                        .createSocketFactory();
                urlConnection.setSSLSocketFactory(socketFactory);
                // Form-encodes the user id as the single field idu, sent as the POST body rather
                // than in the URL.
                Uri.Builder builder = new Uri.Builder().appendQueryParameter(
                        "idu", App.userId);

                String query = builder.build().getEncodedQuery();
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                urlConnection.connect();

                // Forces the request to complete before the body is read; the code itself is not
                // checked, and an error status makes getInputStream throw into the outer catch.
                urlConnection.getResponseCode();
                InputStream in = urlConnection.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String nextLine = "";
                // Lines are joined without separators, which JSON tolerates because line breaks
                // between tokens are only whitespace.
                while ((nextLine = br.readLine()) != null) {
                    response = response + nextLine;
                }
                br.close();
                urlConnection.disconnect();

                response = response.trim();
                if (response != "") {
                    // Parsing happens on the worker thread, so a malformed body throws
                    // JSONException into the outer catch; only the view update is posted with
                    // runOnUiThread, because views may only be touched on the UI thread.
                    final JSONArray parsed = new JSONArray(response);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showDevices(parsed);
                        }
                    });
                } else {
                    // An empty body is shown as an empty device list.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONArray jsonArray = null;
                            try {
                                jsonArray = new JSONArray("[]");
                                showDevices(jsonArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            catch (Exception e) {
                // Any failure, including parse errors and timeouts, shows the failure message,
                // choosing its text by whether the device is online at that moment.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showConnectionFailure(isOnline());
                    }
                });
            }
            return null;
        }

        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Runs on the UI thread. A non-empty array shows the green heading and an empty one the grey
     * message. Either way the refresh button becomes visible, and a fresh adapter and layout
     * manager replace the previous ones, with this activity passed to DeviceAdapter.
     */
    public void showDevices(JSONArray devices_list) {
        if (devices_list.length() > 0) {
            deviceStatusText.setText("Your Online PC Devices:");
            deviceStatusText.setTextColor(Color.parseColor("#2c732d"));
        } else {
            deviceStatusText.setText("No Online PC Devices found!");
            deviceStatusText.setTextColor(Color.parseColor("#83898E"));
        }

        refreshButton.setVisibility(View.VISIBLE);

        RecyclerView deviceList = findViewById(R.id.rvDevices);

        devices = Device.parseList(devices_list);

        DeviceAdapter adapter = new DeviceAdapter(devices, this);

        deviceList.setAdapter(adapter);

        deviceList.setLayoutManager(new LinearLayoutManager(this));
    }

    /**
     * Starts the given app when its launcher intent exists, adding FLAG_ACTIVITY_NEW_TASK because
     * the supplied context need not be an activity; otherwise opens its store listing with an
     * ACTION_VIEW intent.
     */
    public void launchApp(Context context, String packageName) {
        Intent i = context.getPackageManager().getLaunchIntentForPackage(
                packageName);
        if (i != null) {

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri
                    .parse("https://play.google.com/store/apps/details?id="
                            + packageName));
            startActivity(intent);
        }
    }

    /**
     * Pops the fragment back stack while more than one entry remains; at the root, asks for
     * confirmation only when no PC is connected, and otherwise falls back to the default back
     * behaviour.
     */
    public void onBackPressed() {

        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        } else {
            if (App.connectedIp == null || App.connectedIp.equals("")) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle("Really Exit?");
                builder.setMessage("Are you sure you want to exit?");
                builder.setNegativeButton(android.R.string.no, null);
                builder.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                finish();
                                moveTaskToBack(true);

                            }
                        });
                builder.create().show();
            } else {
                super.onBackPressed();
            }
        }

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        UiUtil.applyTheme(this);
        setContentView(R.layout.activity_connect);

        // App.init runs before anything below reads App state such as userId or the login state.
        App.init(this);

        toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setTitle("Connection Options");

        App.trackScreen(this, "Connect");


        ipInput = findViewById(R.id.ip_text);
        statusText = findViewById(R.id.txtV);
        statusText.setMovementMethod(LinkMovementMethod.getInstance());
        statusText
                .setText(Html
                        .fromHtml("To get the local IP address, goto Tools -> Settings -> Speech Recognition tab from <a href=\"https://www.vendor.example/app/\">Braina on PC.</a> Generally, the local network IP address of PC will start with \"192.168\"."));
        statusText.setVisibility(View.VISIBLE);

        deviceStatusText = findViewById(R.id.txtOD);
        deviceStatusText.setVisibility(View.VISIBLE);

        refreshButton = findViewById(R.id.btnRefreshList);
        // Hidden until a device search finishes or fails, so a second search cannot be started
        // while one is pending.
        refreshButton.setVisibility(View.GONE);
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hides the button and shows the searching message before starting a new
                // DeviceListTask; the user id is loaded first if it has not been set.
                if ((isOnline())) {
                    if (App.userId == "" || App.userId == null)
                        App.loadUserId();

                    refreshButton.setVisibility(View.GONE);
                    deviceStatusText.setText("Searching for online devices...");
                    deviceStatusText.setTextColor(Color.parseColor("#83898E"));
                    new DeviceListTask().execute();
                } else {
                    if (!isOnline()) {
                        try {
                            JSONArray jsonArray = new JSONArray("[]");
                            showDevices(jsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        deviceStatusText.setText("No Internet connection!");
                        deviceStatusText.setTextColor(Color
                                .parseColor("#de2209"));
                        refreshButton.setVisibility(View.VISIBLE);
                    } else {
                        new InternetCheckTask().execute();
                    }
                }
            }
        });

        deviceStorage = new SettingsStore(this);
        // Suggestions appear after one typed character.
        ipInput.setThreshold(1);
        ipHistory = new ArrayList<String>();
        savedAddresses = new HashSet<String>();
        ipAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, ipHistory);

        // The adapter is attached only when a stored list exists; otherwise no adapter is set on
        // the field.
        if (deviceStorage.getIpList() != null) {
            savedAddresses = deviceStorage.getIpList();
            ipHistory.addAll(savedAddresses);
            ipInput.setAdapter(ipAdapter);
        }

        ipInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

            }
        });

        connectButton = findViewById(R.id.btnSignIn);
        connectButton.setMode(ActionProcessButton.Mode.ENDLESS);
        connectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                statusText.setText("");
                // Only an empty value or the absence of a dot is rejected here; anything else,
                // including a host name containing a dot, goes to InetAddress.getByName on the
                // worker thread.
                ipAddress = ipInput.getText().toString().trim();
                if (!ipAddress.equals("")) {
                    if (!ipAddress.contains(".")) {
                        Toast.makeText(
                                ConnectActivity.this,
                                "Please enter IP address in this format: xxx.xxx.xxx.xxx. For example: 192.168.0.100",
                                Toast.LENGTH_LONG).show();
                        statusText
                                .setText(Html
                                        .fromHtml("To get the IP address, goto Tools -> Settings -> Speech Recognition tab from <a href=\"https://www.vendor.example/app/\">Braina on PC.</a>"));
                        return;
                    }
                    // The button is disabled and shows an endless progress state until
                    // connectHandler re-enables it, preventing overlapping connection attempts.
                    connectButton.setProgress(50);
                    connectButton.setLoadingText("Connecting...");
                    connectButton.setEnabled(false);
                    // Network work runs on a plain thread because Android forbids socket I/O on
                    // the main thread.
                    new Thread(new ConnectRunnable()).start();

                } else {
                    Toast.makeText(ConnectActivity.this,
                            "Please enter IP address.", Toast.LENGTH_LONG)
                            .show();
                    statusText
                            .setText(Html
                                    .fromHtml("To get the IP address, goto Tools -> Settings -> Speech Recognition tab from <a href=\"https://www.vendor.example/app/\">Braina on PC.</a>"));
                }
            }

        });

        // When not logged in, LoginActivity is started and this activity finished, so no device
        // search runs; otherwise the device list is fetched at once.
        if (!App.isLoggedIn()) {
            Intent i = new Intent(ConnectActivity.this, LoginActivity.class);
            startActivityForResult(i, 159);
            finish();
        } else {
            new DeviceListTask().execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu2, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        super.onOptionsItemSelected(item);
        // The help and about cases break to the final return, so every selection, handled or not,
        // is reported as consumed.
        int itemid = item.getItemId();
        Intent intent;
        switch (itemid) {
            case R.id.action_brainapc:
                launchApp(this, "com.pelbevik.braina");
                return true;
            case R.id.action_brainaaichat:
                launchApp(this, "com.pelbevik.braina_ai_chat_command");
                return true;
            case R.id.action_help:
                intent = new Intent(this, HelpActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.action_about:
                intent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
                break;

            case R.id.action_logout:
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle("Logout Confirmation");
                builder.setMessage("Are you sure you want to logout?\n" + UserSession.getEmail());
                builder.setNegativeButton(android.R.string.no, null);
                // On confirmation the user is logged out and this activity is started anew, so its
                // onCreate runs the login check again.
                builder.setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                App.logout();
                                Intent intent = new Intent(
                                        ConnectActivity.this,
                                        ConnectActivity.class);
                                startActivityForResult(intent, 1);
                                finish();
                            }
                        });
                builder.create().show();
                break;
        }

        return true;
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Connection attempt on a worker thread; it never touches views and reports every outcome as a
     * message code to connectHandler: 0 success, 1 missing or unexpected reply, 2 failure while
     * handling the reply, 3 failure opening the streams, 4 failure resolving or connecting, 9
     * reply in the old format.
     */
    public class ConnectRunnable implements Runnable {

        @Override
        public void run() {
            Socket socket = null;
            PrintWriter out = null;
            BufferedReader in = null;
            try {
                Thread.sleep(1000);
                InetAddress serverAddr = InetAddress.getByName(ipAddress);
                // Uses TCP port 5100 with a 10000 ms read timeout, so a PC that accepts but never
                // answers makes readLine throw SocketTimeoutException, which is reported as code
                // 2.
                socket = new Socket(serverAddr, 5100);
                socket.setSoTimeout(10000);
                try

                {
                    // Auto-flush makes println send the handshake line immediately.
                    out = new PrintWriter(new BufferedWriter(
                            new OutputStreamWriter(socket.getOutputStream())),
                            true);
                    out.println(handshakeCommand);
                    in = new BufferedReader(new InputStreamReader(
                            socket.getInputStream()));

                    try {
                        String reply = in.readLine();
                        System.out.println("Message after:" + reply + "|");
                        // Worked replies: "ok:abc-1:xyz" becomes "abc-1:xyz", and the id part
                        // "abc-1" holds a dash, so the saved id is "abc" with isPaidUser true.
                        // "ok:abc:xyz" saves "abc" with false. "ok:abc" has no second colon and
                        // yields code 9.
                        if (reply != null && reply.startsWith("ok:")) {
                            reply = substringAfter(reply, "ok:");
                            // A reply without a second ':' comes from an outdated PC version
                            if (!reply.contains(":")) {
                                connectHandler.sendEmptyMessage(9);
                                socket.close();
                                out.close();
                                in.close();
                                return;
                            }

                            String deviceid = substringBefore(reply, ":");
                            boolean isPaidUser = false;
                            if (deviceid.contains("-")) {
                                deviceid = substringBefore(deviceid, "-");
                                isPaidUser = true;
                            }

                            // commit writes synchronously on this worker thread, so the
                            // preferences are stored before the success message reaches the UI.
                            SharedPreferences.Editor prefsEditor = SettingsStore.getPrefs()
                                    .edit();
                            prefsEditor.putString("ip", ipAddress);
                            prefsEditor.putString("id", deviceid);
                            prefsEditor.putBoolean("isp", isPaidUser);
                            prefsEditor.putInt("cmode", 0);
                            prefsEditor.commit();
                            App.connectedIp = ipAddress;
                            // Sends the device id and a name such as "Maker M1 - 13" (model name
                            // plus Android release) to the stats service; its protocol and I/O
                            // errors are swallowed, so a failed report never turns a successful
                            // connection into an error.
                            if (hasNetwork()) {
                                HttpClient httpClient = new DefaultHttpClient();
                                HttpPost httpPost = new HttpPost(
                                        "https://stats.vendor.example/band.php");
                                String aversion = Build.VERSION.RELEASE;
                                String deviceName = getDeviceModelName();
                                deviceName = deviceName + " - " + aversion;

                                try {
                                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                                    nameValuePairs.add(new BasicNameValuePair("id", deviceid));
                                    nameValuePairs.add(new BasicNameValuePair("val", deviceName));
                                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                                    httpClient.execute(httpPost);
                                } catch (ClientProtocolException e) {
                                } catch (IOException e) {
                                }
                            }
                            // Success is posted only after the preferences are saved and the
                            // report attempt has ended.
                            connectHandler.sendEmptyMessage(0);
                            socket.close();
                        } else {
                            connectHandler.sendEmptyMessage(1);
                        }
                    } catch (Exception e) {
                        connectHandler.sendEmptyMessage(2);
                        e.printStackTrace();
                    }
                    out.close();
                    in.close();
                } catch (Exception e) {
                    connectHandler.sendEmptyMessage(3);
                }

            } catch (Exception e) {
                connectHandler.sendEmptyMessage(4);
            }
        }
    }

    /**
     * As a field initializer it is created during construction on the main thread, so this Handler
     * binds to the main looper and handleMessage may update views for messages sent from
     * ConnectRunnable.
     */
    Handler connectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Adds the address to the history only once; the history is then merged into
                    // the saved set and persisted, so the address is offered as a suggestion next
                    // time.
                    if (!ipHistory.contains(ipAddress)) {
                        ipHistory.add(ipAddress);
                    }
                    App.connectedIp = ipAddress;
                    App.connectionState = 0;
                    savedAddresses.addAll(ipHistory);
                    deviceStorage.setIpList(savedAddresses);
                    connectButton.setEnabled(true);
                    connectButton.setText("Connect to PC");
                    statusText.setText("");
                    connectButton.setProgress(100);
                    connectButton.setCompleteText("Connected!");
                    ipInput.setText("");
                    ipAdapter.notifyDataSetChanged();
                    // The activity closes after a successful connection; App.connectedIp now holds
                    // the address for other screens.
                    finish();
                    break;

                case 1:
                case 3:
                case 4:
                // Codes 1, 3, 4 and any unlisted code such as 2 share this branch, which
                // re-enables the button and shows the code in red, so a timeout while reading the
                // reply shows "Error Code:2".
                default:
                    connectButton.setEnabled(true);
                    connectButton.setText("Connect to PC");
                    connectButton.setProgress(0);
                    ipAdapter.notifyDataSetChanged();
                    statusText
                            .setText(Html
                                    .fromHtml("<h3><font color=\"red\">Unable to connect! Error Code:"
                                            + msg.what
                                            + "</font></h3>Please ensure that entered IP address is correct, your device and PC are connected to the same WiFi network, <a href=\"http://www.vendor.example/app/\">Braina</a> is running on PC and no firewall program is blocking the connection."));
                    break;

                // For an old-format reply, shows a dialog asking for the PC side to be updated and
                // resets the button; nothing was saved for this attempt.
                case 9:
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            ConnectActivity.this);
                    builder.setTitle("Old Version on PC!");
                    builder.setMessage(Html
                            .fromHtml("<font color=\"red\">Braina's version installed on your PC is outdated. Please install the latest version to continue using this app.</font>"));
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    connectButton.setEnabled(true);
                    connectButton.setText("Connect to PC");
                    connectButton.setProgress(0);
                    ipAdapter.notifyDataSetChanged();
                    break;

                // Resets the button as the error branch does but asks for an Internet connection
                // instead.
                case 6:
                    connectButton.setEnabled(true);
                    connectButton.setText("Connect to PC");
                    connectButton.setProgress(0);
                    ipAdapter.notifyDataSetChanged();
                    statusText
                            .setText(Html
                                    .fromHtml("<h3><font color=\"red\">Unable to connect! Error Code:"
                                            + msg.what
                                            + "</font></h3>Please ensure that your device is connected to the Internet."));

                    break;
            }
        }
    };
}
