/*
 * Checked exception with a fixed message, thrown by attribute accessors that hold no usable
 * content.
 */
package com.fennovio.wa_client.fcu.model;

public class UnknownStateException extends Exception {

	public UnknownStateException() {
		super("Unknown attribute state");
	} 



}
