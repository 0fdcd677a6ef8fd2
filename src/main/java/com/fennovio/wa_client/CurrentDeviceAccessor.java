/*
 * Read access to the address of the device currently in use.
 */
package com.fennovio.wa_client;

public interface CurrentDeviceAccessor {
    String getCurrentDeviceAddress();
}
