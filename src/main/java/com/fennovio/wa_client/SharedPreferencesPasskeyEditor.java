/*
 * Stores each device's passkey under the device id itself as the preference key. Each set also
 * makes that passkey WAProtocol's global passkey.
 */
package com.fennovio.wa_client;

import android.content.SharedPreferences;

import com.fennovio.wa_client.fcu.model.WAProtocol;

public class SharedPreferencesPasskeyEditor implements PasskeyEditor {

    private SharedPreferences prefs;

    public SharedPreferencesPasskeyEditor(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public String getPasskeyForDevice(String device_id) {
        return prefs.getString(device_id, null);
    }

    @Override
    public void setPasskeyForDevice(String device_id, String passkey) {
        // The asserts are checked only when assertions are enabled; otherwise any id, including
        // null or empty, is used as the key.
        assert device_id != null;
        assert device_id.equals("") == false;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(device_id, passkey);
        editor.apply();

        WAProtocol.static_passkey = passkey;
    }

}
