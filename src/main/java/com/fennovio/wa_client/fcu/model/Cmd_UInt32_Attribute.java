/*
 * Reads and writes a 32-bit unsigned command attribute, parsing content bytes with
 * WAProtocol.longFromHexbytes and encoding with WAProtocol.U32HexbytesFromLong.
 */
package com.fennovio.wa_client.fcu.model;

import java.io.UnsupportedEncodingException;

public class Cmd_UInt32_Attribute extends WritableCommandAttribute implements UIntAttribute {

	public Cmd_UInt32_Attribute(char read_char, char write_char) {
		super(read_char, write_char);
	}
	/**
	 * Read-only variant with no write character.
	 */
	public Cmd_UInt32_Attribute(char only_char) {
		this(only_char, '\0');
	}
	
	@Override
	public long getUInt() throws NumberFormatException, UnsupportedEncodingException, UnknownStateException {
		return WAProtocol.longFromHexbytes(getContentBytes());
	}

	@Override
	public void setUInt(long integer) throws UnknownStateException {
		// The long goes to the encoder uncast, unlike the 8- and 16-bit variants.
		setContentBytes(WAProtocol.U32HexbytesFromLong(integer));
	}
}
