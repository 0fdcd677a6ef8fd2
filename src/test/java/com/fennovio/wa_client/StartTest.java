package com.fennovio.wa_client;

import android.support.v4.view.ViewPager;

import com.fennovio.wa_client.standin.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void opensOnConnectionWithSevenPagesWhenNoDeviceIsSaved() {
		BluetoothActivity activity = new AppHost().start();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager_main);
		String[] titles = {"Connection", "Core Performance", "Tournament Lock", "Console",
				"FCU Settings", "Code Lock", "App Settings"};
		assertEquals(titles.length, pager.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], pager.getAdapter().getPageTitle(i));
		}
		assertEquals(0, pager.getCurrentItem());
	}
}
