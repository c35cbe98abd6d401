/*
 * Reports whether the device has an active network. From Android M on it checks the active
 * network's transports; on older versions it uses the older NetworkInfo connected flag.
 */
package com.pelbevik.remote_wifi_mouse;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtil {
    public static Boolean isNetworkAvailable(Application context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network nw = cm.getActiveNetwork();
            if (nw == null) return false;
            final NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
            // Returns true only when the active network reports Wi-Fi, cellular, Ethernet or
            // Bluetooth transport. Any other transport gives false.
            return actNw != null && (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                    actNw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
        } else {
            NetworkInfo nwInfo = cm.getActiveNetworkInfo();
            // Returns false when there is no active network.
            return nwInfo != null && nwInfo.isConnected();
        }
    }
}
