/*
 * Reads and writes a 2-byte unsigned attribute, passing content bytes through
 * reverseU16HexbytesEndianness both before parsing and after encoding.
 */
package com.fennovio.wa_client.fcu.model;

import java.io.UnsupportedEncodingException;

public class HB_UInt16_Attribute extends HexBytesAttribute implements UIntAttribute {
	
	public static final String TAG = HB_UInt16_Attribute.class.getSimpleName();
	
	public HB_UInt16_Attribute(int attr_loc) {
		super(attr_loc, 2);
	}
	
	@Override
	public long getUInt() throws UnsupportedEncodingException, UnknownStateException {
		byte[] bytes = WAProtocol.reverseU16HexbytesEndianness(getContentBytes());
		return WAProtocol.longFromHexbytes(bytes);
	}

	@Override
	public void setUInt(long integer) throws UnknownStateException {
		// LtoU16 is applied before the int cast, so the encoder gets its result rather than the
		// raw long.
		integer = WAProtocol.LtoU16(integer);
		setContentBytes(WAProtocol.reverseU16HexbytesEndianness(WAProtocol.U16HexbytesFromInt((int) integer)));
	}
}
