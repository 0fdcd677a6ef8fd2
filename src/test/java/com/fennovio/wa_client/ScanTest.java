/*
 * Scans with two FCUs in range and no device saved. It checks that the button is disabled and
 * relabelled while scanning and that a second click adds no duplicate entries. Tapping an entry
 * must then save its address, connect only that device and store its passkey.
 */
package com.fennovio.wa_client;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.fennovio.wa_client.standin.FcuStandIn;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanTest extends AppTestBase {

	@Test
	public void scanListsEachDeviceOnceAndTappingOneSavesAndConnectsIt() throws Exception {
		FcuStandIn first = new FcuStandIn("Alpha", "00:11:22:33:44:01");
		fcu = new FcuStandIn("Bravo", "00:11:22:33:44:02");
		activity = host.start();
		View connection = page(0);
		Button scan = (Button) connection.findViewById(R.id.scan_button);
		ListView list = (ListView) connection.findViewById(R.id.device_listView);

		scan.performClick();
		// After three seconds the scan is still under way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(scan.isEnabled());
		assertEquals("Scanning...", scan.getText().toString());
		scan.performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("{name=Alpha, addr=" + first.address + "}", list.getAdapter().getItem(0).toString());
		assertEquals("{name=Bravo, addr=" + fcu.address + "}", list.getAdapter().getItem(1).toString());

		// Eight more seconds let the scan end and the button return.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertTrue(scan.isEnabled());
		assertEquals("Scan for devices", scan.getText().toString());

		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(fcu.address, activity.getDeviceManager().getCurrentDeviceAddress());
		assertTrue(until(() -> status().equals("Bravo is SERVICES_AVAILABLE")));
		// The other device found by the scan stays unconnected.
		assertFalse(first.isConnected());
		// Waits for the passkey sent on first connection to be stored for this address.
		assertTrue(until(() -> fcu.passkey.equals(activity.getPasskeyManager().getPasskeyForDevice(fcu.address))));
	}
}
