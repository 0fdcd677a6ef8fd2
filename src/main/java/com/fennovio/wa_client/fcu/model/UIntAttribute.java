/*
 * Remote-stateful attribute carrying an unsigned integer in a long; both accessors declare
 * UnknownStateException.
 */
package com.fennovio.wa_client.fcu.model;

import java.io.UnsupportedEncodingException;

public interface UIntAttribute extends RemoteStateful {

	public long getUInt() throws UnsupportedEncodingException, UnknownStateException;
	public void setUInt(long uint) throws UnknownStateException;
	
}
