/*
 * Reads and writes a 4-byte unsigned attribute, passing content bytes through
 * reverseU32HexbytesEndianness before parsing and after encoding with U32HexbytesFromLong.
 */
package com.fennovio.wa_client.fcu.model;

import java.io.UnsupportedEncodingException;

public class HB_UInt32_Attribute extends HexBytesAttribute implements UIntAttribute {

	public static final String TAG = HB_UInt32_Attribute.class.getSimpleName();
	
	public HB_UInt32_Attribute(int attr_loc) {
		super(attr_loc, 4);
	}
	
	@Override
	public long getUInt() throws UnsupportedEncodingException, UnknownStateException {
		byte[] bytes = WAProtocol.reverseU32HexbytesEndianness(getContentBytes());
		return WAProtocol.longFromHexbytes(bytes);
	}

	@Override
	public void setUInt(long integer) throws UnknownStateException {
		// Unlike HB_UInt16_Attribute, the value goes straight to the encoder with no prior
		// conversion.
		setContentBytes(WAProtocol.reverseU32HexbytesEndianness(WAProtocol.U32HexbytesFromLong(integer)));
	}
}
