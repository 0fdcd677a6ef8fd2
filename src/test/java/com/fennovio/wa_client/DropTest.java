/*
 * Checks reconnection after link drops and the fate of a message the FCU never answers. A drop
 * restored at once only re-queries attributes, while one lasting past two seconds first resets
 * them to UNKNOWN. An unanswered passkey change is sent four times before its failure text
 * appears.
 */
package com.fennovio.wa_client;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fennovio.wa_client.fcu.model.RemoteStateful;
import com.fennovio.wa_client.standin.AppHost;
import com.fennovio.wa_client.view.SlidePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class DropTest extends AppTestBase {

	@Test
	public void aShortDropOnlyRequeriesAndALongerOneResetsFirst() throws Exception {
		startConnected();
		List<RemoteStateful.State> states = new Vector<RemoteStateful.State>();
		// Records every state the 'd' attribute passes through, so a reset to UNKNOWN shows up
		// even if it lasts only briefly.
		activity.attrs().getAttribute('d').addStateChangeListener(rs -> states.add(rs.getState()));
		int queries = count("d");

		fcu.drop();
		fcu.restore();
		assertTrue(until(() -> count("d") == queries + 1 && status().equals("Wolverine is SERVICES_AVAILABLE")));
		assertFalse(states.contains(RemoteStateful.State.UNKNOWN));

		fcu.drop();
		assertTrue(until(() -> status().equals("Wolverine is DISCONNECTED")));
		// Keeps the link down for just over two seconds, which this test expects to count as a
		// long drop.
		Thread.sleep(2100);
		fcu.restore();
		assertTrue(until(() -> count("d") == queries + 2));
		assertTrue(states.contains(RemoteStateful.State.UNKNOWN));
		assertTrue(until(() -> activity.attrs().getAttribute('d').getState() == RemoteStateful.State.CURRENT));
	}

	@Test
	public void anUnansweredMessageIsSentFourTimesThenDroppedAndItsHandlerToldOnTheMainThread() throws Exception {
		startConnected();
		fcu.silent = true;
		View settings = page(4);
		((EditText) settings.findViewById(R.id.set_passkey_et)).setText("sesame");
		settings.findViewById(R.id.set_passkey_button).performClick();
		TextView messages = (TextView) settings.findViewById(R.id.server_settings_messages_tv);
		// Waits 15 seconds rather than the usual 8 because four sends must each go unanswered
		// first.
		assertTrue(AppHost.waitUntil(() -> text(messages).equals(
				"Connection to FCU failed before passkey change could occur."), 15000));
		assertEquals(4, count("K" + fcu.passkey + "sesame"));
		assertTrue(settings.findViewById(R.id.set_passkey_button).isEnabled());

		fcu.silent = false;
		SlidePicker rate = (SlidePicker) page(1).findViewById(R.id.rof_picker);
		rate.getTextView().setText("17");
		// Once replies resume, a later write still goes through, so the dropped message left the
		// queue free.
		assertTrue(until(() -> fcu.rate == 17));
		assertTrue(ShadowLog.getLogsForTag("AndroidLogger").isEmpty());
	}
}
