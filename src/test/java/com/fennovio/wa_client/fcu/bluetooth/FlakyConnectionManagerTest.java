/*
 * Drives the connection manager's state listener by hand and records, in order, which reset
 * callback the flaky wrapper fires. A drop it was told to expect resets at once, while a single
 * unexpected drop does not.
 */
package com.fennovio.wa_client.fcu.bluetooth;

import android.app.Activity;

import com.fennovio.wa_client.controller.FlakyConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FlakyConnectionManagerTest {

	@Test
	public void resetsAtOnceForAnExpectedDropAndOnlyOnASecondUnexpectedOne() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		RBLServiceConnectionManager connection = new RBLServiceConnectionManager(activity);
		// Holds the callback names in the order they fire, so the expected lists below check order
		// as well as count.
		List<String> calls = new ArrayList<String>();
		FlakyConnectionManager flaky = new FlakyConnectionManager(connection, new FlakyConnectionManager.QueueAndAttributeManager() {
			public void fullDisconnect() { calls.add("full"); }
			public void newConnection() { calls.add("new"); }
			public void resumedConnection() { calls.add("resumed"); }
		}, activity);

		// One unexpected SERVICES_AVAILABLE-to-DISCONNECTED drop fires nothing yet; the
		// DISCONNECTED report right after it brings the full disconnect.
		connection.stateMgr.stateChanged(RBLService.State.SERVICES_AVAILABLE, RBLService.State.DISCONNECTED);
		assertEquals(Arrays.asList(), calls);
		connection.stateMgr.stateChanged(RBLService.State.DISCONNECTED, RBLService.State.DISCONNECTED);
		assertEquals(Arrays.asList("full"), calls);

		// Reaching SERVICES_AVAILABLE fires newConnection, and expectDisconnect then marks the
		// next drop as planned.
		connection.stateMgr.stateChanged(RBLService.State.CONNECTED, RBLService.State.SERVICES_AVAILABLE);
		flaky.expectDisconnect();
		connection.stateMgr.stateChanged(RBLService.State.SERVICES_AVAILABLE, RBLService.State.DISCONNECTED);
		assertEquals(Arrays.asList("full", "new", "full"), calls);

		// A drop, a return only as far as CONNECTED and another drop add no callback; unlike the
		// opening pair, these two drops have a reconnect between them.
		connection.stateMgr.stateChanged(RBLService.State.SERVICES_AVAILABLE, RBLService.State.DISCONNECTED);
		connection.stateMgr.stateChanged(RBLService.State.DISCONNECTED, RBLService.State.CONNECTED);
		connection.stateMgr.stateChanged(RBLService.State.CONNECTED, RBLService.State.DISCONNECTED);
		assertEquals(Arrays.asList("full", "new", "full"), calls);
	}
}
