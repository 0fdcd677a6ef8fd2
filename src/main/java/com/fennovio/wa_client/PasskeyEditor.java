/*
 * Adds storing a passkey under a device id.
 */
package com.fennovio.wa_client;

public interface PasskeyEditor extends PasskeyAccessor {
    void setPasskeyForDevice(String device_id, String passkey);
}
