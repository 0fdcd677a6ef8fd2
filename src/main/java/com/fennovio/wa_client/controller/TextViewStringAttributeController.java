/*
 * Copies a StringAttribute's string into the TextView on every state change it receives; any other
 * RemoteStateful type is only logged, and the displayed text stays as it was.
 */
package com.fennovio.wa_client.controller;

import android.util.Log;
import android.widget.TextView;

import com.fennovio.wa_client.fcu.model.RemoteStateful;
import com.fennovio.wa_client.fcu.model.StringAttribute;

public class TextViewStringAttributeController implements RemoteStateful.ChangeListener {

	public static final String TAG = TextViewStringAttributeController.class.getSimpleName();

	private TextView tv;
	
	/**
	 * Constructor
	 * @param tv the TextView controlled by this ChangeListener
	 */
	public TextViewStringAttributeController(TextView tv) {
		this.tv = tv;
	}
	
	@Override
	public void stateChanged(RemoteStateful attribute) {
		Log.v(TAG,"received state change from "+attribute);
		
		if (StringAttribute.class.isInstance(attribute)) {
			
			// The string is shown as it is, with no prefix or formatting.
			this.tv.setText(((StringAttribute) attribute).getString());
			
		} else {
			Log.v(TAG,"Received state change from unknown/unprocessable attribute type.");
			
		}
	}

}
