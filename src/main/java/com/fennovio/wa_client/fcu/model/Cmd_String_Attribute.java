package com.fennovio.wa_client.fcu.model;

public class Cmd_String_Attribute extends ReadableCommandAttribute implements StringAttribute {

	public Cmd_String_Attribute(char read_char) {
		super(read_char);
	}

	/**
	 * @return	the current attribute value read; may be an empty string if the attribute has not
	 *           been read yet or if an error occurred.
	 */
	@Override
	public String getString() {
		// Any failure while reading yields an empty string instead of an exception.
		String s = "";
		try {
			s = new String(getContentBytes());
		} catch (Exception e) {
		}
		return s;
	}
	
	// read-only attribute: setting does nothing
	@Override
	public void setString(String text) {}
}
