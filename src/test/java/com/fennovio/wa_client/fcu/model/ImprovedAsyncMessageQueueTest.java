/*
 * Runs the outgoing message queue against a recorded output to check two things: how queued frames
 * are packed into writes, and how unanswered requests hold back further sending until their
 * responses arrive.
 */
package com.fennovio.wa_client.fcu.model;

import com.fennovio.wa_client.fcu.bluetooth.AsyncByteMessageServerOutput;
import com.fennovio.wa_client.standin.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImprovedAsyncMessageQueueTest {

	/**
	 * The test flips this output's availability and polls the writes it records.
	 */
	private static class Output implements AsyncByteMessageServerOutput {
		volatile boolean available = false;
		final List<byte[]> writes = new Vector<byte[]>();

		public boolean write(byte[] bytes) {
			writes.add(bytes);
			return true;
		}

		public boolean isAvailable() {
			return available;
		}
	}

	@Test
	public void coalescesQueuedMessagesIntoWritesOfAtMostTwentyBytesWithThePasskey() throws Exception {
		Output out = new Output();
		ImprovedAsyncMessageQueue queue = new ImprovedAsyncMessageQueue(out);
		// The passkey is a static that all tests share, so each test sets its own.
		WAProtocol.static_passkey = "pk";
		queue.sendMessage(WAProtocol.generateCmdMessage('d', null), 'd', null);
		queue.sendMessage(WAProtocol.generateCmdMessage('D', "1d4c".getBytes()), 'D', null);
		for (char read : "bsV".toCharArray()) {
			queue.sendMessage(WAProtocol.generateCmdMessage(read, null), read, null);
		}
		out.available = true;
		assertTrue(AppHost.waitUntil(() -> out.writes.size() == 2, 3000));
		// Worked packing: the writes open with one leading zero; 1,'d',0, the 'D' frame grown from
		// length 5 to 7 by "pk", then 1,'b',0 and 1,'s',0 follow, for 19 bytes. Adding the 3-byte
		// 'V' frame would make 22, so 'V' starts a second write with its own leading zero.
		assertArrayEquals(new byte[]{0, 1, 'd', 0, 7, 'D', 'p', 'k', '1', 'd', '4', 'c', 0, 1, 'b', 0, 1, 's', 0},
				out.writes.get(0));
		assertArrayEquals(new byte[]{0, 1, 'V', 0}, out.writes.get(1));
	}

	@Test
	public void aResponseClearsItsPendingMessageAndReachesItsRecipientsWhileTooManyPendingHoldSending() throws Exception {
		Output out = new Output();
		ImprovedAsyncMessageQueue queue = new ImprovedAsyncMessageQueue(out);
		List<String> got = new Vector<String>();
		WAProtocol.static_passkey = "";
		queue.registerRecipient('d', (message, prefix) -> got.add(new String(message)), "test");
		// Six 3-byte reads after the leading zero come to 19 bytes, so they leave in one write and
		// all stay pending.
		for (char read : "dbrsVl".toCharArray()) {
			queue.sendMessage(WAProtocol.generateCmdMessage(read, null), read, null);
		}
		out.available = true;
		assertTrue(AppHost.waitUntil(() -> out.writes.size() == 1, 3000));
		// With six requests unanswered, the queue holds this frame back; the real-time sleep would
		// catch a send.
		queue.sendMessage(WAProtocol.generateCmdMessage('z', null), 'z', null);
		Thread.sleep(600);
		assertEquals(1, out.writes.size());

		// The 'd' and 'b' responses clear their pending entries, and only 'd' has a recipient; 'q'
		// reaches none. The held 'z' then goes out with no bytes added by the empty passkey.
		queue.deliverIncomingMessages(Arrays.asList("d1b58".getBytes(), "b0003".getBytes(), "q".getBytes()));
		assertEquals(Arrays.asList("d1b58"), got);
		assertTrue(AppHost.waitUntil(() -> out.writes.size() == 2, 3000));
		assertArrayEquals(new byte[]{0, 1, 'z', 0}, out.writes.get(1));
	}
}
