/*
 * Exercises the core performance page and its manual variant. Values read from the FCU appear in
 * the pickers, and edits by label click, typed text, long click and seek bar drag are written and
 * re-read. Lockdown drops the link and resets attributes, and the manual page's visible pickers
 * follow the selector count stored in EEPROM.
 */
package com.fennovio.wa_client;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.fennovio.wa_client.fcu.model.RemoteStateful;
import com.fennovio.wa_client.view.SlidePicker;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PerformanceTest extends AppTestBase {

	/**
	 * Text colour the tests expect once a value is confirmed by the FCU.
	 */
	private static final int GREEN = Color.parseColor("#009900");

	private static String shown(SlidePicker picker) {
		return text(picker.getTextView());
	}

	@Test
	public void corePerformanceShowsWritesAndRereadsDwellBurstAndRate() throws Exception {
		startConnected();
		View core = page(1);
		SlidePicker dwell = (SlidePicker) core.findViewById(R.id.dwell_picker);
		SlidePicker burst = (SlidePicker) core.findViewById(R.id.burst_picker);
		SlidePicker rate = (SlidePicker) core.findViewById(R.id.rof_picker);
		assertTrue(until(() -> shown(dwell).equals("7000") && shown(burst).equals("3") && shown(rate).equals("20")));
		assertEquals(GREEN, rate.getTextView().getCurrentTextColor());
		assertTrue(dwell.isEnabled());

		// Clicking the max label moves dwell from 7000 to 7100 in this test.
		dwell.getMaxLabel().performClick();
		assertTrue(until(() -> fcu.dwell == 7100 && shown(dwell).equals("7100")));
		burst.getTextView().setText("auto");
		// "auto" is written as 65535 and puts the seek bar at position 21.
		assertTrue(until(() -> fcu.burst == 65535 && burst.getTextView().getCurrentTextColor() == GREEN));
		assertEquals(21, burst.getSeekBarWrapper().getPosition());
		// Changing the FCU value directly and long clicking the text re-reads it; 0 is shown as
		// "safe" at position 1.
		fcu.burst = 0;
		burst.getTextView().performLongClick();
		assertTrue(until(() -> shown(burst).equals("safe") && burst.getSeekBarWrapper().getPosition() == 1));

		SeekBar seek = rate.getSeekBarWrapper().getSeekBar();
		SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
		// Replays a drag by hand: while tracking, the text turns amber, and only on release is 35
		// written and shown green again.
		drag.onStartTrackingTouch(seek);
		rate.getSeekBarWrapper().setPosition(35);
		drag.onProgressChanged(seek, seek.getProgress(), true);
		assertEquals(Color.parseColor("#aa9900"), rate.getTextView().getCurrentTextColor());
		drag.onStopTrackingTouch(seek);
		assertTrue(until(() -> fcu.rate == 35 && rate.getTextView().getCurrentTextColor() == GREEN));

		rate.getTextView().setText("fast");
		// Text that isn't a number turns red.
		assertEquals(Color.RED, rate.getTextView().getCurrentTextColor());

		fcu.dwell = 8000;
		dwell.getTextView().performLongClick();
		assertTrue(until(() -> shown(dwell).equals("8000")));
	}

	@Test
	public void lockdownSendsZAndTheExpectedDropResetsEveryAttribute() throws Exception {
		startConnected();
		View core = page(1);
		core.findViewById(R.id.lockdown_button).performClick();
		// Here the status shows DISCONNECTED without the device name.
		assertTrue(until(() -> status().equals("DISCONNECTED")));
		assertTrue(fcu.received.contains("Z" + fcu.passkey));
		// The expected drop leaves both the 'd' attribute and the lock length attribute UNKNOWN
		// and the controls disabled.
		assertEquals(RemoteStateful.State.UNKNOWN, activity.attrs().getAttribute('d').getState());
		assertEquals(RemoteStateful.State.UNKNOWN, activity.getLockLengthAttribute().getState());
		assertFalse(core.findViewById(R.id.dwell_picker).isEnabled());
		assertFalse(core.findViewById(R.id.lockdown_button).isEnabled());
	}

	@Test
	public void manualPageShowsTheSelectorPairsFromEepromAndTheSelectorCountPicksThem() throws Exception {
		startConnected();
		((CheckBox) page(6).findViewById(R.id.use_manual_perf_fragment_checkbox)).performClick();
		assertEquals("Core Performance (Manual)", ((android.support.v4.view.ViewPager) activity.findViewById(R.id.pager_main))
				.getAdapter().getPageTitle(1));
		View manual = page(1);
		SlidePicker burst1 = (SlidePicker) manual.findViewById(R.id.burst_1_picker);
		SlidePicker rate2 = (SlidePicker) manual.findViewById(R.id.rof_2_picker);
		SlidePicker burst2 = (SlidePicker) manual.findViewById(R.id.burst_2_picker);
		for (SlidePicker picker : new SlidePicker[]{burst1, burst2, rate2}) {
			picker.getTextView().performLongClick();
		}
		assertTrue(until(() -> shown(burst1).equals("5") && shown(burst2).equals("auto") && shown(rate2).equals("30")));
		// The third burst picker stays hidden until the selector count becomes 4 below.
		assertEquals(View.GONE, manual.findViewById(R.id.burst_3_picker).getVisibility());
		// Zeroing two bytes at 0x93 makes the second burst read back as "safe".
		fcu.putEeprom(0x93, 0, 2);
		burst2.getTextView().performLongClick();
		assertTrue(until(() -> shown(burst2).equals("safe") && burst2.getSeekBarWrapper().getPosition() == 1));

		burst1.getTextView().setText("7");
		// Typing 7 writes it as two bytes at 0x90.
		assertTrue(until(() -> fcu.getEeprom(0x90, 2) == 7));

		page(4).findViewById(R.id.selectors_4).performClick();
		// Choosing four selectors on page 4 stores 4 at 0x9D, after which the fourth rate and
		// third burst pickers appear.
		assertTrue(until(() -> fcu.eeprom[0x9D] == 4));
		assertTrue(until(() -> manual.findViewById(R.id.rof_4_picker).getVisibility() == View.VISIBLE
				&& manual.findViewById(R.id.burst_3_picker).getVisibility() == View.VISIBLE));
	}
}
