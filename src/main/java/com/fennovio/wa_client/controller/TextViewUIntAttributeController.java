/*
 * Shows a UIntAttribute's value in a TextView as a decimal number after an optional prefix, and
 * updates it on each state change notification it receives.
 */
package com.fennovio.wa_client.controller;

import android.util.Log;
import android.widget.TextView;

import com.fennovio.wa_client.fcu.model.RemoteStateful;
import com.fennovio.wa_client.fcu.model.UIntAttribute;
import com.fennovio.wa_client.fcu.model.UnknownStateException;

import java.io.UnsupportedEncodingException;

public class TextViewUIntAttributeController implements RemoteStateful.ChangeListener {

	public static final String TAG = TextViewUIntAttributeController.class.getSimpleName();

	private TextView tv;
	/**
	 * Empty by default, so the single-argument constructor displays the bare number.
	 */
	private String prefix = "";

	/**
	 * Constructor
	 * @param tv the TextView controlled by this ChangeListener
	 */
	public TextViewUIntAttributeController(TextView tv) {
		this.tv = tv;
	}
	
	public TextViewUIntAttributeController(TextView tv, String prefix) {
		this.tv = tv;
		this.prefix = prefix;
	}

	@Override
	public void stateChanged(RemoteStateful attribute) {
		Log.v(TAG,"received state change from "+attribute);
		
		if (UIntAttribute.class.isInstance(attribute)) {
			
			try {
				// For example, prefix "Temp: " and value 21 give "Temp: 21". An
				// UnknownStateException leaves the previous text in place; the other caught
				// exceptions are logged and also leave it unchanged.
				this.tv.setText(prefix + java.lang.Long.toString(((UIntAttribute) attribute).getUInt()));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (UnknownStateException e) {
			} catch (ClassCastException ccex) {
				Log.e(TAG, "We really should never be in this situation - it's bad dependency injection.");
				Log.e(TAG, ccex.getMessage(), ccex);
			} catch (NumberFormatException nfex) {
				Log.e(TAG, nfex.getMessage(), nfex);
			}
			
		} else {
			Log.v(TAG,"Received state change from unknown/unprocessable attribute type.");
		}
	}

}
