/*
 * Immutable value for one PC of the account; parseList turns the device list reply's JSON array
 * into these objects, in array order.
 */
package com.pelbevik.remote_wifi_mouse.data.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A PC of the signed-in account, as the device list request returns it.
 */
public class Device {
    private final String name;
    private final String os;
    private final boolean online;
    private final String localIp;

    public Device(String name, String os, boolean online, String localIp) {
        this.name = name;
        this.os = os;
        this.online = online;
        this.localIp = localIp;
    }

    /**
     * Reads objects such as {"name":"Office","os":"windows","online":true,"localip":"192.168.0.5"};
     * parsing stops at the first entry that lacks a key.
     */
    public static ArrayList<Device> parseList(JSONArray array) {
        ArrayList<Device> devices = new ArrayList<Device>();
        // The try wraps the whole loop, so a bad entry ends it but the list keeps every entry read
        // before that one; a list, possibly empty, is returned either way.
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // "online" must be a JSON boolean or a string JSONObject.getBoolean accepts, such
                // as "true"; any other value ends parsing here.
                devices.add(new Device(o.getString("name"), o.getString("os"),
                        o.getBoolean("online"), o.getString("localip")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return devices;
    }

    public String getName() {
        return name;
    }

    public String getOs() {
        return os;
    }

    public boolean isOnline() {
        return online;
    }

    public String getLocalIp() {
        return localIp;
    }
}
