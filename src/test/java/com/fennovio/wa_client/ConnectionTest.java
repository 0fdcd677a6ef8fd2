package com.fennovio.wa_client;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.fennovio.wa_client.view.SlidePicker;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConnectionTest extends AppTestBase {

	@Test
	public void connectsQueriesEveryAttributeAndWritesDwellWithThePasskey() throws Exception {
		startConnected();
		assertEquals(1, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager_main)).getCurrentItem());
		assertEquals(Color.parseColor("#009900"), ((TextView) activity.findViewById(R.id.main_status)).getCurrentTextColor());
		assertEquals("shots: 1234", text(activity.findViewById(R.id.navi_shot_counter)));
		assertEquals("1020304", text(activity.findViewById(R.id.navi_firmware_version)));
		assertEquals("7400", text(activity.findViewById(R.id.navi_voltage)));
		for (String query : new String[]{"d", "b", "r", "s", "V", "l", "?09D\u0001", "?080\n", "?040\u0004",
				"?0E8\u0004", "?0EC\u0004", "?0E0\u0002", "?050\u000c"}) {
			assertTrue(query, until(() -> fcu.received.contains(query)));
		}

		final SlidePicker dwell = (SlidePicker) page(1).findViewById(R.id.dwell_picker);
		assertTrue(until(() -> text(dwell.getTextView()).equals("7000")));
		dwell.getTextView().setText("7500");
		assertTrue(until(() -> fcu.dwell == 7500));
		assertTrue(fcu.received.contains("D" + fcu.passkey + "1d4c"));
		assertEquals(8, fcu.passkey.length());
		assertTrue(until(() -> dwell.getTextView().getCurrentTextColor() == Color.parseColor("#009900")));
		assertEquals("7500", text(dwell.getTextView()));

		fcu.drop();
		assertTrue(until(() -> status().equals("Wolverine is DISCONNECTED")));
		assertEquals(false, page(1).findViewById(R.id.lockdown_button).isEnabled());
	}
}
