/*
 * Tells a short Bluetooth dropout apart from a real disconnect by watching the RBL service's state
 * changes. An unexpected DISCONNECTED only records the time and starts waiting. A second
 * DISCONNECTED while waiting, or a DISCONNECTED after expectDisconnect, triggers a full
 * disconnect. On SERVICES_AVAILABLE the manager is told the connection resumed only if the same
 * device is back within HICCUP_TIME_MS of the recorded dropout; otherwise it is told the
 * connection is new. Any other state ends the wait without notifying the manager.
 */
package com.fennovio.wa_client.controller;

import android.app.Activity;
import android.util.Log;

import com.fennovio.wa_client.fcu.bluetooth.RBLService;
import com.fennovio.wa_client.fcu.bluetooth.RBLServiceConnectionManager;

public class FlakyConnectionManager {

    /**
     * Stays 0 until the first unexpected drop, and the device below starts null, so a first
     * connection cannot count as resumed.
     */
    private long unexpected_disconnection_time_ms = 0;
    private boolean expect_disconnect = false;
    /**
     * Device string seen at the last SERVICES_AVAILABLE; it is compared against the device that
     * connects next.
     */
    private String known_active_connection_device = null;
    private boolean hoping_for_reconnect = false;

    /**
     * Example: a drop at time t and SERVICES_AVAILABLE at t+1500 ms with the same device resumes;
     * at t+2500 ms the connection is treated as new.
     */
    private static final long HICCUP_TIME_MS = 2000;

    public FlakyConnectionManager(final RBLServiceConnectionManager svc_conn_mgr,
                                  final QueueAndAttributeManager queueAndAttributeManager,
                                  Activity activity) {

        svc_conn_mgr.stateMgr.addListener(
                new RBLService.RBLStateListener() {
                    @Override
                    public void onRBLStateChanged(RBLService.State oldState, RBLService.State newState) {

                        Log.i(TAG, "processing onRBLStateChanged to " + newState);

                        if (newState == RBLService.State.DISCONNECTED) {
                            if (expect_disconnect) {
                                expect_disconnect = false;
                                queueAndAttributeManager.fullDisconnect();
                            } else {
                                // The first unexpected drop resets nothing yet; it only starts the
                                // hiccup window.
                                if (!hoping_for_reconnect) {
                                    unexpected_disconnection_time_ms = System.currentTimeMillis();
                                    hoping_for_reconnect = true;
                                } else {
                                    // A second DISCONNECTED with no state change in between ends
                                    // the hope of a quick recovery and resets everything.
                                    queueAndAttributeManager.fullDisconnect();
                                }
                            }
                        } else if (newState == RBLService.State.SERVICES_AVAILABLE) {

                            long current_time = System.currentTimeMillis();
                            expect_disconnect = false;

                            hoping_for_reconnect = false;

                            String current_connected_and_available_device = svc_conn_mgr.getConnectedAndAvailableDevice();

                            // a quick reconnect to the same device counts as a resumed connection
                            if ((current_time - unexpected_disconnection_time_ms <= HICCUP_TIME_MS) && (current_connected_and_available_device != null &&
                                    current_connected_and_available_device.equals(known_active_connection_device))) {
                                queueAndAttributeManager.resumedConnection();
                            } else {
                                queueAndAttributeManager.newConnection();
                            }
                            // Remembered for the next comparison, even when it is null.
                            known_active_connection_device = current_connected_and_available_device;
                        } else {
                            // Any other state ends the wait, so a later DISCONNECTED counts as a
                            // fresh first dropout.
                            if (hoping_for_reconnect) {
                                hoping_for_reconnect = false;
                            }
                        }
                    }
                }
        );
    }

    public void expectDisconnect() {
        // Clearing the device makes the next SERVICES_AVAILABLE report a new connection, even
        // within the hiccup window.
        known_active_connection_device = null;
        expect_disconnect = true;
    }
    public static interface QueueAndAttributeManager {
        void fullDisconnect();
        void newConnection();
        void resumedConnection();
    }

    private static final String TAG = FlakyConnectionManager.class.getSimpleName();
}
