/*
 * Callback interface for receiving old and new RBLService states.
 */
package com.fennovio.wa_client.fcu.bluetooth;

public interface RBLStateListener {
	public void onStateChanged(RBLService.State old_state, RBLService.State new_state);
}
