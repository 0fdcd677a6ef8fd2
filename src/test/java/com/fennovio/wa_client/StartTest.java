/*
 * Starts the app through the shared host with no saved device, then checks that the main pager has
 * seven titled pages, opens on page 0 and shows DISCONNECTED status. A second activity run through
 * create, start and stop must then leave the bound service connections as it found them.
 */
package com.fennovio.wa_client;

import android.support.v4.view.ViewPager;

import com.fennovio.wa_client.standin.AppHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

	@Test
	public void opensOnConnectionWithSevenPagesWhenNoDeviceIsSaved() {
		activity = host.start();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager_main);
		String[] titles = {"Connection", "Core Performance", "Tournament Lock", "Console",
				"FCU Settings", "Code Lock", "App Settings"};
		assertEquals(titles.length, pager.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
		}
		assertEquals(0, pager.getCurrentItem());
		assertEquals("DISCONNECTED", status());

		// Taken after the first activity is up, so the count changes only if the extra instance
		// binds something that its stop leaves bound.
		int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
		Robolectric.buildActivity(BluetoothActivity.class).create().start().stop();
		AppHost.idle();
		assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
	}
}
