package com.fennovio.wa_client.fcu.model;

import android.util.Log;

import java.util.Arrays;

public class HB_String_Attribute extends HexBytesAttribute implements StringAttribute {

	private int numbytes = 0;
	
	public HB_String_Attribute(int string_loc, int numbytes) {
		super(string_loc, numbytes);
		this.numbytes = numbytes;
	}

	/**
	 * @return	the current attribute value read, cut at the first null byte; null if the
	 *           attribute state is unknown.
	 */
	@Override
	public String getString() {
		String s = null;

		try {
			byte[] full_string_bytes = WAProtocol.reduceHexBytesToByteArray(getContentBytes());
			// if null-padded, chop off the padding:
			int null_loc = full_string_bytes.length;
			// Scanning down to index 0 leaves null_loc at the first zero byte. Example:
			// {'A','B',0,'C',0} gives "AB".
			for (int i = full_string_bytes.length-1; i >= 0; i--) {
				if (full_string_bytes[i] == 0x00) {
					null_loc = i;
				}
			}
			s = new String(Arrays.copyOfRange(full_string_bytes, 0, null_loc));
		} catch (UnknownStateException e) {
		}
		return s;
	}
	
	@Override
	public void setString(String text) {
		// Overlong text is only logged. It is still sent, cut to numbytes.
		if (text.length() > numbytes) {
			Log.e(TAG, "Trying to send too many bytes "+text.length()+" to this byte array of size "+numbytes);
		}
		byte[] all_bytes = text.getBytes();
		
		// new byte arrays are automatically filled with zeros
		byte[] sending_bytes = new byte[numbytes];
		for (int i = 0; i < numbytes && i < all_bytes.length; i++) {
			sending_bytes[i] = all_bytes[i];
		}
		
		try {
			setContentBytes(WAProtocol.expandByteArrayToHexBytes(sending_bytes));
		} catch (UnknownStateException e) {
			Log.e(TAG, e.getMessage(), e);
			e.printStackTrace();
		}
	}
}
