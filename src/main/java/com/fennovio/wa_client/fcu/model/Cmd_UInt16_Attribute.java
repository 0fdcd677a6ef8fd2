/*
 * Reads and writes a 16-bit unsigned command attribute, parsing content bytes with
 * WAProtocol.longFromHexbytes and encoding values with WAProtocol.U16HexbytesFromInt before
 * storing them.
 */
package com.fennovio.wa_client.fcu.model;

import android.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * Takes a character for reading and, optionally, one for writing.
 */
public class Cmd_UInt16_Attribute extends WritableCommandAttribute implements UIntAttribute {

	public Cmd_UInt16_Attribute(char read_char, char write_char) {
		super(read_char, write_char);
	}

	/**
	 * Read-only variant with no write character.
	 */
	public Cmd_UInt16_Attribute(char only_char) {
		// Passes '\0' as the write character to the two-character constructor.
		this(only_char, '\0');
	}
	
	@Override
	public long getUInt() throws UnsupportedEncodingException, UnknownStateException {
		long attr_val = WAProtocol.longFromHexbytes(getContentBytes());
		Log.v(TAG, getAttributeName() + " value is "+attr_val);
		return attr_val;
	}

	@Override
	public void setUInt(long integer) throws UnknownStateException {
		// The cast keeps only the low 32 bits, e.g. 0x100000005L becomes 5.
		setContentBytes(WAProtocol.U16HexbytesFromInt((int) integer));
	}
}
