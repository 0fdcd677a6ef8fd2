package com.fennovio.wa_client.fcu.model;

import com.fennovio.wa_client.fcu.bluetooth.AsyncByteMessageServerOutput;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class AttributeTest {

	private ImprovedAsyncMessageQueue queue;

	@Before
	public void offlineQueue() {
		queue = new ImprovedAsyncMessageQueue(new AsyncByteMessageServerOutput() {
			public boolean write(byte[] bytes) { return false; }
			public boolean isAvailable() { return false; }
		});
	}

	@Test
	public void commandAttributesApplyOnlyTheReplyToTheLatestSendAndMarkErrors() throws Exception {
		Cmd_UInt16_Attribute dwell = new Cmd_UInt16_Attribute('d', 'D');
		dwell.setMessageQueue(queue);
		try {
			dwell.setUInt(7500);
			fail("a write before the value is known");
		} catch (UnknownStateException expected) {
		}
		dwell.requestStateQuery();
		assertEquals(RemoteStateful.State.UPDATING, dwell.getState());
		dwell.requestStateQuery();
		dwell.receiveMessage("d1b58".getBytes(), "d");
		assertEquals(RemoteStateful.State.UPDATING, dwell.getState());
		dwell.receiveMessage("d1d4c".getBytes(), "d");
		assertEquals(RemoteStateful.State.CURRENT, dwell.getState());
		assertEquals(7500, dwell.getUInt());

		dwell.setUInt(7600);
		dwell.messageUnsent(null, "D", 4);
		dwell.receiveMessage("DERR_PK_INVLD".getBytes(), "D");
		assertEquals(RemoteStateful.State.ERROR, dwell.getState());
		assertEquals(7500, dwell.getUInt());

		dwell.resetInternalState();
		assertEquals(RemoteStateful.State.UNKNOWN, dwell.getState());
	}

	@Test
	public void eepromAttributesSwapByteOrderAndCutStringsAtTheFirstZero() throws Exception {
		HB_UInt16_Attribute timeout = new HB_UInt16_Attribute(0xE0);
		timeout.setMessageQueue(queue);
		timeout.requestStateQuery();
		timeout.receiveMessage("?0E0\u00027800".getBytes(), timeout.prefixGET());
		assertEquals(120, timeout.getUInt());
		timeout.setUInt(200);
		timeout.receiveMessage("=0E0\u0002C800".getBytes(), timeout.prefixSET());
		assertEquals(200, timeout.getUInt());
		timeout.setUInt(300);
		timeout.receiveMessage("=0E0\u0002ERR_PK_INVLD".getBytes(), timeout.prefixSET());
		assertEquals(RemoteStateful.State.ERROR, timeout.getState());

		HB_UInt32_Attribute base = new HB_UInt32_Attribute(0xE8);
		base.setMessageQueue(queue);
		base.requestStateQuery();
		base.receiveMessage("?0E8\u0004080700FF".getBytes(), base.prefixGET());
		assertEquals(0xFF000708L, base.getUInt());

		HB_String_Attribute name = new HB_String_Attribute(0x80, 10);
		assertNull(name.getString());
		name.setMessageQueue(queue);
		name.requestStateQuery();
		name.receiveMessage("?080\n54616E676F0041000000".getBytes(), name.prefixGET());
		assertEquals("Tango", name.getString());
	}
}
