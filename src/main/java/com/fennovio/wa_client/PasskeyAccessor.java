/*
 * Looks up a stored passkey by device id.
 */
package com.fennovio.wa_client;

public interface PasskeyAccessor {
    String getPasskeyForDevice(String device_id);
}
