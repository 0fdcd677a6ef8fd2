/*
 * Keeps the preferred device address as a single string entry in the given preferences, so only
 * one device is current at a time, and each set replaces the previous address.
 */
package com.fennovio.wa_client;

import android.content.SharedPreferences;
import android.util.Log;

public class SharedPreferencesDeviceManager implements CurrentDeviceManager {

    public static final String TAG = SharedPreferencesDeviceManager.class.getSimpleName();

    private SharedPreferences prefs;

    public SharedPreferencesDeviceManager(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    private static final String PREFERRED_DEVICE_ADDRESS = "PREFS_PREFERRED_DEVICE_ADDRESS";

    @Override
    public void setCurrentDeviceAddress(String device_id) {
        SharedPreferences.Editor editor = prefs.edit();
        Log.d(TAG, "Setting preferred device id to " + device_id);
        editor.putString(PREFERRED_DEVICE_ADDRESS, device_id);
        // apply writes to disk in the background; a later read in the same process already sees
        // the new value.
        editor.apply();
        Log.v(TAG, "Committed change to shared preferences.");
    }

    @Override
    public String getCurrentDeviceAddress() {
        // Null when no device has ever been chosen.
        return prefs.getString(PREFERRED_DEVICE_ADDRESS, null);
    }

}
