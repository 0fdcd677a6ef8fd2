/*
 * Covers passkey handling and the two settings pages. A first connection sends one random
 * eight-character passkey that is stored and used afterwards, including after the activity is
 * destroyed and started again. The FCU settings page changes the passkey, device name, bluetooth
 * timeout and selector count and tests the passkey, and too-long input disables its button. The
 * app settings page corrects the stored passkey; a wrong one makes the FCU's error reply appear as
 * a toast and marks the attribute ERROR.
 */
package com.fennovio.wa_client;

import android.app.Fragment;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fennovio.wa_client.controller.VectorFragmentPagerAdapter;
import com.fennovio.wa_client.fcu.model.RemoteStateful;
import com.fennovio.wa_client.fcu.model.WAProtocol;
import com.fennovio.wa_client.view.SlidePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTestBase {

	@Test
	public void firstConnectionSendsARandomPasskeyThatIsStoredAndSentAfterwards() throws Exception {
		startConnected();
		String stored = activity.getPasskeyManager().getPasskeyForDevice(fcu.address);
		assertEquals(8, fcu.passkey.length());
		assertTrue(until(() -> fcu.passkey.equals(activity.getPasskeyManager().getPasskeyForDevice(fcu.address))));
		assertTrue(fcu.received.get(0).length() > 0 && stored != null);
		// A command sent straight through the message queue with no payload reaches the FCU
		// followed by the passkey.
		activity.getAsyncMessageQueue().sendMessage(WAProtocol.generateCmdMessage('z', null), 'z', null);
		assertTrue(until(() -> fcu.received.contains("z" + fcu.passkey)));
		// Only one passkey-setting message went out during the first connection.
		assertEquals(1, fcu.received.stream().filter(message -> message.startsWith("K")).count());
		assertNull(ShadowToast.getTextOfLatestToast());
		host.controller.pause().stop().destroy();

		String passkey = fcu.passkey;
		// Marks where the messages of the second run begin, so only those are checked for a new
		// passkey.
		int sent = fcu.received.size();
		fcu.drop();
		fcu.restore();
		activity = host.start();
		assertTrue(until(() -> status().equals("Wolverine is SERVICES_AVAILABLE")));
		((SlidePicker) page(1).findViewById(R.id.burst_picker)).getTextView().setText("4");
		assertTrue(until(() -> fcu.burst == 4));
		assertEquals(passkey, fcu.passkey);
		for (String message : fcu.received.subList(sent, fcu.received.size())) {
			assertFalse(message, message.startsWith("K"));
		}
	}

	@Test
	public void fcuSettingsSetPasskeyNameTimeoutAndTestThePasskey() throws Exception {
		startConnected();
		View settings = page(4);
		TextView messages = (TextView) settings.findViewById(R.id.server_settings_messages_tv);
		EditText passkey = (EditText) settings.findViewById(R.id.set_passkey_et);
		passkey.setText("12345678901234567");
		// Seventeen characters leave the button disabled.
		assertFalse(settings.findViewById(R.id.set_passkey_button).isEnabled());
		passkey.setText("sesame");
		settings.findViewById(R.id.set_passkey_button).performClick();
		assertTrue(until(() -> text(messages).equals("Successfully changed FCU passkey to sesame.")));
		assertEquals("sesame", fcu.passkey);
		assertEquals("sesame", activity.getPasskeyManager().getPasskeyForDevice(fcu.address));

		EditText name = (EditText) settings.findViewById(R.id.set_device_name_et);
		name.setText("ElevenChars");
		// Eleven characters are too many for the name, which is read back below from ten bytes at
		// 0x80 and trimmed.
		assertFalse(settings.findViewById(R.id.set_device_name_button).isEnabled());
		name.setText("Tango");
		settings.findViewById(R.id.set_device_name_button).performClick();
		// The new name shows in the status once set.
		assertTrue(until(() -> status().equals("Tango is SERVICES_AVAILABLE")));
		assertTrue(text(messages).startsWith("Successfully changed device name to Tango"));
		assertEquals("Tango", new String(fcu.eeprom, 0x80, 10).trim());

		SlidePicker timeout = (SlidePicker) settings.findViewById(R.id.bluetooth_timeout_picker);
		assertEquals("120", text(timeout.getTextView()));
		timeout.getTextView().setText("200");
		// 200 is written as two bytes at 0xE0.
		assertTrue(until(() -> fcu.getEeprom(0xE0, 2) == 200));

		settings.findViewById(R.id.selectors_3).performClick();
		assertTrue(until(() -> fcu.eeprom[0x9D] == 3));

		settings.findViewById(R.id.test_passkey_button).performClick();
		// Testing the passkey sends "z" followed by the new passkey "sesame".
		assertTrue(until(() -> fcu.received.contains("zsesame")));

		Fragment fragment = ((VectorFragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager_main)).getAdapter()).getItem(4);
		// Detaching and attaching the fragment builds a new view, which must show the last written
		// 200 and still write edits.
		activity.getFragmentManager().beginTransaction().detach(fragment).commitNow();
		activity.getFragmentManager().beginTransaction().attach(fragment).commitNow();
		timeout = (SlidePicker) fragment.getView().findViewById(R.id.bluetooth_timeout_picker);
		assertEquals("200", text(timeout.getTextView()));
		timeout.getTextView().setText("250");
		assertTrue(until(() -> fcu.getEeprom(0xE0, 2) == 250));
	}

	@Test
	public void appSettingsCorrectsTheStoredPasskeyAndErrorRepliesShowAndMarkTheAttribute() throws Exception {
		startConnected();
		View app = page(6);
		EditText correct = (EditText) app.findViewById(R.id.correct_passkey_edittext);
		correct.setText("wrong");
		app.findViewById(R.id.correct_passkey_button).performClick();
		// Correcting only changes the passkey the app stores; the FCU keeps its own.
		assertEquals("wrong", activity.getPasskeyManager().getPasskeyForDevice(fcu.address));
		assertEquals("success!", correct.getHint().toString());

		SlidePicker rate = (SlidePicker) page(1).findViewById(R.id.rof_picker);
		rate.getTextView().setText("25");
		assertTrue(until(() -> "RERR_PK_INVLD".equals(ShadowToast.getTextOfLatestToast())));
		// The rejected write marks 'r' ERROR, turns its text red and leaves the FCU rate at 20.
		assertTrue(until(() -> activity.attrs().getAttribute('r').getState() == RemoteStateful.State.ERROR));
		assertEquals(Color.RED, rate.getTextView().getCurrentTextColor());
		assertEquals(20, fcu.rate);

		app = page(6);
		((EditText) app.findViewById(R.id.correct_passkey_edittext)).setText(fcu.passkey);
		// Restoring the FCU's real passkey lets the next write, 26, through.
		app.findViewById(R.id.correct_passkey_button).performClick();
		((SlidePicker) page(1).findViewById(R.id.rof_picker)).getTextView().setText("26");
		assertTrue(until(() -> fcu.rate == 26));
	}
}
