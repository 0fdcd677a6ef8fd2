/*
 * Reads and writes an 8-bit unsigned command attribute through the WAProtocol hex-byte parse and
 * U8 encode helpers; both characters are required.
 */
package com.fennovio.wa_client.fcu.model;

import java.io.UnsupportedEncodingException;

/**
 * Requires two characters - one for writing, and one for reading.
 */
public class Cmd_UInt8_Attribute extends WritableCommandAttribute implements UIntAttribute {

	public Cmd_UInt8_Attribute(char read_char, char write_char) {
		super(read_char, write_char);
	}

	@Override
	public long getUInt() throws UnsupportedEncodingException, UnknownStateException {
		return WAProtocol.longFromHexbytes(getContentBytes());
	}

	@Override
	public void setUInt(long integer) throws UnknownStateException {
		// The long is cast to int first, dropping its upper 32 bits.
		setContentBytes(WAProtocol.U8HexbytesFromInt((int) integer));
	}
}
