/*
 * Reads and writes a 1-byte unsigned attribute, parsing and encoding content bytes directly with
 * no reverse step.
 */
package com.fennovio.wa_client.fcu.model;

import java.io.UnsupportedEncodingException;

public class HB_UInt8_Attribute extends HexBytesAttribute implements UIntAttribute {
	
	public static final String TAG = HB_UInt8_Attribute.class.getSimpleName();
	
	public HB_UInt8_Attribute(int attr_loc) {
		super(attr_loc, 1);
	}
	
	@Override
	public long getUInt() throws UnsupportedEncodingException, UnknownStateException {
		return WAProtocol.longFromHexbytes(getContentBytes());
	}

	@Override
	public void setUInt(long integer) throws UnknownStateException {
		// The cast to int drops the long's upper 32 bits before encoding.
		setContentBytes(WAProtocol.U8HexbytesFromInt((int) integer));
	}
}
