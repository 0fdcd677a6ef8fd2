/*
 * Adds the ability to change the current device address.
 */
package com.fennovio.wa_client;

public interface CurrentDeviceManager extends CurrentDeviceAccessor {
    void setCurrentDeviceAddress(String device_id);
}
