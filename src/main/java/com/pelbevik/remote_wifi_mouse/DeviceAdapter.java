/*
 * Turns a list of Device objects into RecyclerView rows, each showing a numbered name with its
 * operating system and one button. onCreateViewHolder inflates item_device, and the holder looks
 * up its three views once. onBindViewHolder then fills those views for each position. getItemCount
 * reports the list's current size, and the list given to the constructor is read directly on every
 * bind. For an online device, the button copies the device's local IP into the activity's ip_text
 * field and then fires the activity's btnSignIn button.
 */
package com.pelbevik.remote_wifi_mouse;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbevik.remote_wifi_mouse.data.model.Device;
import com.dd.processbutton.iml.ActionProcessButton;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
    /**
     * Stored as passed in, so changes made to the caller's list show up at the next bind, once the
     * adapter is notified.
     */
    private List<Device> devices;
    ConnectActivity activity;
    /**
     * Caches the row's views so that binding does not repeat the findViewById lookups.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;
        public Button connectButton;
        public Button viaWifiButton;
        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.device_name);
            connectButton = itemView.findViewById(R.id.connect_button);
            viaWifiButton = itemView.findViewById(R.id.connect_viawifi_button);
        }
    }

    public DeviceAdapter(List<Device> devices, ConnectActivity activity) {
        this.devices = devices;
        this.activity =activity;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View deviceView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device, parent, false);

        return new DeviceViewHolder(deviceView);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        // The position comes from RecyclerView and must be below getItemCount, or get throws.
        Device device = devices.get(position);

        TextView textView = holder.nameText;
        String os = device.getOs();
        // Only the first letter is upper-cased, and only when the string is non-empty; "windows"
        // becomes "Windows".
        if(!os.equals("")) {
            os = os.substring(0, 1).toUpperCase() + os.substring(1);
        }
        // For example, position 0, name "PC" and os "Windows" give "1) PC (Windows)". The number
        // shown is one-based.
        textView.setText((position + 1 )+ ") " + device.getName() + " (" + os + ")");

        Button button = holder.connectButton;
        Button viaWifiButton = holder.viaWifiButton;

        String buttonText = "Offline";
        if(device.isOnline()) {
            buttonText = "Connect\nvia\nWLAN/WiFi";
        }

        viaWifiButton.setText(buttonText);
        // Tapping runs the same sign-in path as a user pressing btnSignIn, with the IP field
        // already filled in. The views are looked up in the activity by id on each click.
        viaWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AutoCompleteTextView) activity.findViewById(R.id.ip_text)).setText(device.getLocalIp());
                ((ActionProcessButton) activity.findViewById(R.id.btnSignIn)).callOnClick();
            }
        });
        // Every row hides and disables the plain connect button, so only the WLAN/WiFi button can
        // be tapped.
        button.setEnabled(false);
        button.setVisibility(View.GONE);

        // Offline devices show "Offline" on a disabled button, so their click listener cannot
        // fire.
        viaWifiButton.setEnabled(device.isOnline());
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }
}
