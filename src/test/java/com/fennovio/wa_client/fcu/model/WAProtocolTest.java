/*
 * Checks the wire-format helpers: framing with a length byte and a zero terminator, EEPROM get and
 * set frames, reassembling incoming bytes and reporting bad frames, passkey insertion, error
 * detection, masking of secrets and hex conversions.
 */
package com.fennovio.wa_client.fcu.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class WAProtocolTest {

	private static byte[] b(String s) {
		return s.getBytes();
	}

	@Test
	public void framesCommandsAndSplitsIncomingFramesOnZeroBytes() {
		// A frame is the payload length, then the command and its arguments, then a zero; 'B' with
		// "05" gives length 3.
		assertArrayEquals(new byte[]{1, 'r', 0}, WAProtocol.generateCmdMessage('r', null));
		assertArrayEquals(new byte[]{3, 'B', '0', '5', 0}, WAProtocol.generateCmdMessage('B', b("05")));
		// The EEPROM prefix is three hex address digits and a raw length byte; 0x1234 keeps only
		// "234".
		assertArrayEquals(new byte[]{'0', '1', '0', 5}, WAProtocol.getHexBytesPrefixBytes(0x10, 5));
		assertArrayEquals(b("234"), java.util.Arrays.copyOf(WAProtocol.getHexBytesPrefixBytes(0x1234, 1), 3));
		// The inner 2 counts data bytes, half of the four hex digits; the leading 9 counts '=',
		// the address, the length byte and the data.
		assertArrayEquals(new byte[]{9, '=', '0', 'E', '0', 2, '7', '8', '0', '0', 0},
				WAProtocol.generateSetHexBytesMsg(0xE0, b("7800")));
		assertArrayEquals(new byte[]{5, '?', '0', '5', '0', 12, 0}, WAProtocol.generateGetHexBytesMsg(0x50, 12));
		assertArrayEquals(new byte[]{5, '?', '0', '1', '0', (byte) 200, 0}, WAProtocol.generateGetHexBytesMsg(0x10, 200));

		List<Character> bad = new ArrayList<Character>();
		WAProtocol protocol = new WAProtocol((response, type, bytes) -> bad.add(type));
		// Bytes are buffered across calls, so this half frame yields nothing until the rest and
		// its zero arrive.
		assertEquals(0, protocol.putBytes(new byte[]{0, 5, 'd', '1'}).size());
		// The lone zero yields nothing. 9,'x',0 claims 9 payload bytes but carries 1, so it goes
		// to the callback as 'x'.
		List<byte[]> frames = protocol.putBytes(new byte[]{'B', '5', '8', 0, 2, 'r', '5', 0, 0, 9, 'x', 0});
		assertEquals(2, frames.size());
		assertArrayEquals(b("d1B58"), frames.get(0));
		assertArrayEquals(b("r5"), frames.get(1));
		assertEquals(1, bad.size());
		assertEquals('x', (char) bad.get(0));
		assertEquals("r5", WAProtocol.getPrintableStringFromMessage(new byte[]{2, 'r', '5', 0}));

		byte[] large = new byte[132];
		java.util.Arrays.fill(large, (byte) 'A');
		large[0] = (byte) 130;
		large[131] = 0;
		// The length byte is read unsigned, so a 130-byte payload is accepted.
		assertEquals(130, protocol.putBytes(large).get(0).length);
		assertEquals(1, bad.size());
	}

	@Test
	public void insertsThePasskeyOnlyIntoPasskeyCommands() {
		// The passkey goes right after the command, and the length byte grows by its length
		// whether or not the frame opens with a zero.
		assertArrayEquals(new byte[]{0, 7, 'D', 'a', 'b', '1', 'd', '4', 'c', 0},
				WAProtocol.injectPasskeyIfPasskeyCmd("ab", new byte[]{0, 5, 'D', '1', 'd', '4', 'c', 0}));
		for (char command : "=ABDKRZzLScx".toCharArray()) {
			assertEquals(4, WAProtocol.injectPasskeyIfPasskeyCmd("pk", WAProtocol.generateCmdMessage(command, b("1")))[0]);
		}
		// Reads and 'C', which is not in the passkey list, come back as the same array.
		byte[] read = WAProtocol.generateCmdMessage('d', null);
		assertSame(read, WAProtocol.injectPasskeyIfPasskeyCmd("pk", read));
		byte[] start = WAProtocol.generateCmdMessage('C', b("1"));
		assertSame(start, WAProtocol.injectPasskeyIfPasskeyCmd("pk", start));
		assertArrayEquals(new byte[]{2, 'K', 'n', 0}, WAProtocol.injectPasskeyIfPasskeyCmd(null, new byte[]{2, 'K', 'n', 0}));
	}

	@Test
	public void findsErrorsAndCensorsPasskeysAndUnlockCodes() {
		assertEquals("DERR_PK_INVLD", WAProtocol.checkForError(b("DERR_PK_INVLD")));
		// The raw length byte 2 in an EEPROM error reply appears as the digit '2'.
		assertEquals("?0E02ERR_X", WAProtocol.checkForError(new byte[]{'?', '0', 'E', '0', 2, 'E', 'R', 'R', '_', 'X'}));
		assertNull(WAProtocol.checkForError(b("d1B58")));

		// Censoring drops the length byte and the terminator: a 'K' payload becomes "xxxx", and in
		// 'C' only the second group of eight digits is masked.
		assertArrayEquals(b("Kxxxx"), WAProtocol.censorSensitiveMessage(WAProtocol.generateCmdMessage('K', b("secretkey"))));
		byte[] start = WAProtocol.generateCmdMessage('C', b("00003039000003e75f5e1000"));
		assertArrayEquals(b("C00003039xxxxxxxx5f5e1000"), WAProtocol.censorSensitiveMessage(start));
		byte[] dwell = WAProtocol.generateCmdMessage('D', b("1d4c"));
		assertSame(dwell, WAProtocol.censorSensitiveMessage(dwell));
		assertEquals(false, WAProtocol.isMessageSensitive(dwell));
		assertArrayEquals(b("C12"), WAProtocol.censorSensitiveMessage(b("C12")));

		ShadowLog.clear();
		WAProtocol.generateCmdMessage('K', b("secretkey"));
		WAProtocol.generateCmdMessage('C', b("00003039000003e75f5e1000"));
		// No log line may carry the secret as text or as a comma-separated list of its byte
		// values.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("secretkey") || item.msg.contains("115, 101, 99"));
			assertFalse(item.msg, item.msg.contains("000003e7") || item.msg.contains("51, 101, 55"));
		}
	}

	@Test
	public void convertsBetweenNumbersAndHexDigitsInBothByteOrders() throws Exception {
		assertArrayEquals(b("000000ff"), WAProtocol.U32HexbytesFromLong(255));
		// Output is lowercase and fixed-width, keeping only the low 32, 16 or 8 bits.
		assertArrayEquals(b("00000005"), WAProtocol.U32HexbytesFromLong(0x100000005L));
		assertArrayEquals(b("ffff"), WAProtocol.U16HexbytesFromInt(-1));
		assertArrayEquals(b("2a"), WAProtocol.U8HexbytesFromInt(0x12a));
		assertEquals(4294967295L, WAProtocol.ItoU32(-1));
		assertEquals(65535, WAProtocol.ItoU16(-1));
		assertEquals(0x1b58, WAProtocol.longFromHexbytes(b("1b58")));
		// Parsing accepts either case, but expansion writes uppercase.
		assertArrayEquals(new byte[]{31, -1}, WAProtocol.reduceHexBytesToByteArray(b("1Fff")));
		assertArrayEquals(b("1FFF"), WAProtocol.expandByteArrayToHexBytes(new byte[]{31, -1}));
		assertArrayEquals(b("44332211"), WAProtocol.reverseHexbytesEndianness(b("11223344")));
		// Full reversal swaps byte pairs end to end, the U16 form swaps the bytes inside each
		// 16-bit word, and an odd digit count comes back unchanged.
		assertArrayEquals(b("AB12CD34"), WAProtocol.reverseU16HexbytesEndianness(b("12AB34CD")));
		assertArrayEquals(b("AB12"), WAProtocol.reverseHexbytesEndianness(b("12AB")));
		assertArrayEquals(b("123"), WAProtocol.reverseHexbytesEndianness(b("123")));
	}
}
