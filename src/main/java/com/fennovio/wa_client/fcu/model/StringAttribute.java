/*
 * Remote-stateful attribute whose value is read and written as a string.
 */
package com.fennovio.wa_client.fcu.model;

public interface StringAttribute extends RemoteStateful {

	public String getString();
	public void setString(String new_str);
	
}
