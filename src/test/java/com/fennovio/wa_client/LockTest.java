/*
 * Drives the lock page and the code lock page. It sets the lock base and maximum times, the setup
 * key and a tournament lock, then checks the shown countdown and status after timer re-queries. It
 * then starts, extends and unlocks a code lock and reads the FCU's error replies as shown.
 */
package com.fennovio.wa_client;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockTest extends AppTestBase {

	/**
	 * Sets hours, then minutes, and fires the minutes listener by hand, since
	 * NumberPicker.setValue calls no listener; the page then sees both values at once.
	 */
	private void pick(View page, int hours, int minutes) {
		NumberPicker hours_picker = (NumberPicker) page.findViewById(R.id.abs_lockout_hours_picker);
		NumberPicker minutes_picker = (NumberPicker) page.findViewById(R.id.abs_lockout_minutes_picker);
		hours_picker.setValue(hours);
		minutes_picker.setValue(minutes);
		shadowOf(minutes_picker).getOnValueChangeListener().onValueChange(minutes_picker, 0, minutes);
	}

	@Test
	public void tournamentLockSetsLocksAndSetupKeyAndRequeriesOnATimer() throws Exception {
		startConnected();
		View lock = page(2);
		TextView remaining = (TextView) lock.findViewById(R.id.overall_lockout_time_remaining_tv);
		assertTrue(until(() -> text(remaining).equals("No tournament lock is active.")));
		assertEquals("No absolute lock is active.", text(lock.findViewById(R.id.absolute_lock_status_textview)));

		pick(lock, 3, 1);
		// Three hours one minute leaves the add button disabled, while three hours below is
		// accepted as a maximum.
		assertFalse(lock.findViewById(R.id.add_picker_abs_lockout_button).isEnabled());
		pick(lock, 0, 45);
		lock.findViewById(R.id.set_up_code_lockout_base_time_button).performClick();
		// 45 minutes arrives as 45 × 60 = 2700 seconds in four bytes from address 0xE8.
		assertTrue(until(() -> fcu.getEeprom(0xE8, 4) == 2700));
		pick(lock, 3, 0);
		lock.findViewById(R.id.set_up_code_lockout_max_time_button).performClick();
		// Three hours is 3 × 3600 = 10800 seconds.
		assertTrue(until(() -> fcu.getEeprom(0xEC, 4) == 10800));

		((EditText) lock.findViewById(R.id.temp_setup_key_edittext)).setText("12345");
		lock.findViewById(R.id.set_temp_setup_key_button).performClick();
		assertTrue(until(() -> fcu.setup_key == 12345));
		// The activity also keeps the key just sent.
		assertEquals(12345, activity.getSharedTempSetupKey());

		pick(lock, 0, 1);
		lock.findViewById(R.id.add_picker_abs_lockout_button).performClick();
		assertTrue(until(() -> text(remaining).equals("60 seconds remaining on lock.")));
		assertTrue(until(() -> text(lock.findViewById(R.id.absolute_lock_status_textview))
				.equals("Estimated absolute lock: < 2 minutes.")));
		assertTrue(until(() -> status().equals("Wolverine is SERVICES_AVAILABLE and LOCKED")));
		assertEquals(Color.parseColor("#990000"), ((TextView) activity.findViewById(R.id.main_status)).getCurrentTextColor());

		// Advances the main looper's clock 25 seconds so the timed re-query runs; 60 − 25 leaves
		// 35 seconds.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		assertTrue(until(() -> text(remaining).equals("35 seconds remaining on lock.")));
	}

	@Test
	public void codeLockStartsExtendsAndUnlocks() throws Exception {
		startConnected();
		View lock = page(2);
		((EditText) lock.findViewById(R.id.temp_setup_key_edittext)).setText("12345");
		lock.findViewById(R.id.set_temp_setup_key_button).performClick();
		assertTrue(until(() -> fcu.setup_key == 12345));

		View code = page(5);
		TextView messages = (TextView) code.findViewById(R.id.code_lock_messages_tv);
		assertEquals("Code lock will lock for about 30 minutes.", text(messages));
		((EditText) code.findViewById(R.id.setup_key_edittext)).setText("12345");
		((EditText) code.findViewById(R.id.code_lock_code_edittext)).setText("999");
		code.findViewById(R.id.start_code_lock_button).performClick();
		assertTrue(until(() -> text(messages).equals("Code lock started!")));
		assertTrue(until(() -> status().endsWith("and LOCKED")));
		long end = fcu.codeLockEnd();
		// The default 30 minutes puts the end 1800 seconds past the FCU's cumulative seconds
		// count.
		assertEquals(fcu.cumulativeSeconds() + 1800, end);

		View extend = code.findViewById(R.id.extend_code_lock_button);
		// Stays disabled until a number of minutes is entered.
		assertFalse(extend.isEnabled());
		((EditText) code.findViewById(R.id.extend_code_lock_edittext)).setText("30");
		int reads = count("l");
		extend.performClick();
		assertTrue(until(() -> fcu.codeLockEnd() == end + 1800));
		// 30 more minutes is 1800 seconds, sent after the passkey as eight hex digits, since 0x708
		// = 1800.
		assertTrue(fcu.received.contains("x" + fcu.passkey + "00000708"));
		// The extension is followed by a fresh read of 'l'.
		assertTrue(until(() -> count("l") > reads));

		EditText unlock = (EditText) code.findViewById(R.id.unlock_code_edittext);
		unlock.setText("998");
		code.findViewById(R.id.unlock_code_lock_button).performClick();
		// A wrong code shows the FCU's error reply exactly as it came.
		assertTrue(until(() -> text(messages).equals("UERR_CODE")));
		unlock.setText("999");
		code.findViewById(R.id.unlock_code_lock_button).performClick();
		assertTrue(until(() -> text(messages).equals("Successfully unlocked code lock!")));
		assertTrue(until(() -> status().equals("Wolverine is SERVICES_AVAILABLE")));

		extend.performClick();
		// With the lock gone, extending shows the FCU's no-lock error.
		assertTrue(until(() -> text(messages).equals("xERR_NO_LOCK")));
	}
}
