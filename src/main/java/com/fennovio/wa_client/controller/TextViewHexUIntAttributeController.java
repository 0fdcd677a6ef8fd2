/*
 * Shows a UIntAttribute's value in a TextView as hexadecimal text after an optional prefix, and
 * refreshes it on each state change it receives.
 */
package com.fennovio.wa_client.controller;

import android.util.Log;
import android.widget.TextView;

import com.fennovio.wa_client.fcu.model.RemoteStateful;
import com.fennovio.wa_client.fcu.model.UIntAttribute;
import com.fennovio.wa_client.fcu.model.UnknownStateException;

import java.io.UnsupportedEncodingException;

public class TextViewHexUIntAttributeController implements RemoteStateful.ChangeListener {

	public static final String TAG = TextViewHexUIntAttributeController.class.getSimpleName();

	private TextView tv;
	private String prefix = "";

	/**
	 * Constructor
	 * @param tv the TextView controlled by this ChangeListener
	 */
	public TextViewHexUIntAttributeController(TextView tv) {
		this.tv = tv;
	}
	
	public TextViewHexUIntAttributeController(TextView tv, String prefix) {
		this.tv = tv;
		this.prefix = prefix;
	}

	@Override
	public void stateChanged(RemoteStateful attribute) {
		Log.v(TAG,"received state change from "+attribute);
		
		// Other attribute types are only logged and leave the text unchanged.
		if (UIntAttribute.class.isInstance(attribute)) {
			
			try {
				// For example, prefix "0x" and value 255 give "0xff". An UnknownStateException
				// leaves the previous text in place.
				this.tv.setText(prefix+java.lang.Long.toString(((UIntAttribute) attribute).getUInt(),16));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (UnknownStateException e) {
			}
			
		} else {
			Log.v(TAG,"Received state change from unknown/unprocessable attribute type.");
		}
	}

}
