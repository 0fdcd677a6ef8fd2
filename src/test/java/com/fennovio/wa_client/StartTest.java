package com.fennovio.wa_client;

import android.support.v4.view.ViewPager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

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
	}
}
