package com.fennovio.wa_client.controller.frags;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fennovio.wa_client.BluetoothActivity;
import com.fennovio.wa_client.R;
import com.fennovio.wa_client.controller.ServerSettingsDeviceNameController;
import com.fennovio.wa_client.controller.ServerSettingsPasskeyController;
import com.fennovio.wa_client.controller.SlidePickerUIntAttributeController;
import com.fennovio.wa_client.fcu.model.EE_LOC;
import com.fennovio.wa_client.fcu.model.HB_String_Attribute;
import com.fennovio.wa_client.fcu.model.ImprovedAsyncMessageQueue;
import com.fennovio.wa_client.fcu.model.RemoteStateful;
import com.fennovio.wa_client.fcu.model.UnknownStateException;
import com.fennovio.wa_client.fcu.model.WAProtocol;
import com.fennovio.wa_client.view.SlaveSeekBarToTextView;
import com.fennovio.wa_client.view.SlidePicker;

import java.io.UnsupportedEncodingException;

/**
 * Screen for passkey, device name, bluetooth timeout and selector count. bA must be set in
 * onActivityCreated before onStart runs.
 */
public class ServerSettingsFragment extends Fragment {

	private static final String TAG = ServerSettingsFragment.class.getSimpleName();
	
	// set in onActivityCreated
	private BluetoothActivity bA;

	private ServerSettingsDeviceNameController deviceNameController;
	private TextView messages;
	//These UI elements are commonly referred to anyway...
	private EditText deviceNameEditText;
	private Button setDeviceNameButton;
	// these need to be kept handy
	private RadioButton selectors_2;
	private RadioButton selectors_3;
	private RadioButton selectors_4;
	// make this global as well because why not
	private SlidePicker bluetooth_timeout_picker;
	private Button test_passkey_button;
	// these are global because we may conceivably need to do maintenance operations elsewhere
	private SlidePickerUIntAttributeController bluetooth_timeout_controller;
	private SlaveSeekBarToTextView bluetooth_timeout_slave;

	//We'll also keep this here as it would conceivably need to be referred to at some point...
	private ServerSettingsPasskeyController passkeyController;
	//These UI elements are commonly referred to anyway...
	private EditText passkeyEditText;
	private Button setPasskeyButton;
	
	//Listener for state changes to the number of selector states attribute
	private RemoteStateful.ChangeListener numSelectorsChangeListener = new RemoteStateful.ChangeListener() {
		
		@Override
		public void stateChanged(RemoteStateful wAttribute) {
			//we'll just want to update the radio buttons since its such a simple thing
			refreshSelectorsRadioButtons();
		}
	};


	// here we have a click listener that listens for the clicks on the radio buttons
	// each radio button has an associated number of selectors
	// but we also have a bit to keep us adjusting the buttons internally
	private View.OnClickListener numSelectorsRadioButtonClickListener = new View.OnClickListener() {
		// Clicks are dropped while adjusting_radio_buttons_internally is true, so a sync from the
		// attribute is never written back to it.
		@Override
		public void onClick(final View v) {
			// if not adjusting them internally...
			if(!adjusting_radio_buttons_internally) {
				// here we do dispatch
				if(v == selectors_2)
					setNumSelectors(2);
				else if(v == selectors_3)
					setNumSelectors(3);
				else if(v == selectors_4)
					setNumSelectors(4);
			}
		}
	};
	// set while the radio buttons are being synchronized from the attribute, so those changes aren't sent back
	boolean adjusting_radio_buttons_internally = false;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//Set the bA
		bA = (BluetoothActivity) getActivity();
		
		//Now we can create our passkey controller
		passkeyController = new ServerSettingsPasskeyController(bA.getPasskeyManager(), bA.getDeviceManager());
	}

	/**
	 * Only the first attribute is kept. Later calls log an error and leave the existing controller
	 * bound to the original attribute.
	 */
	public void createDeviceNameController(HB_String_Attribute deviceNameAttribute) {
		//figure that we would do this each time we enter the tab, and there was a fragment there
		if (deviceNameController == null) {
			deviceNameController = new ServerSettingsDeviceNameController(deviceNameAttribute);
		} else {
			//We should not be trying to set the attribute a second time
			Log.e(TAG, "Should not be trying to set the device name attribute a second time!!!!");
		}
	}

	/**
	 * Built on the first onStart after each new view and reused on later starts, together with
	 * the picker and slave it was given.
	 */
	private void createBluetoothTimeoutController() {
		// built once per view
		if(bluetooth_timeout_controller == null) {
			bluetooth_timeout_controller = new SlidePickerUIntAttributeController(
					bluetooth_timeout_picker, bluetooth_timeout_slave, bA.attrs().getUIntAttribute(new String(WAProtocol.getHexBytesPrefixBytes(EE_LOC.BLUETOOTH_TIMEOUT_SECONDS, EE_LOC.BLUETOOTH_TIMEOUT_SECONDS_BYTES)))
			);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.server_settings, container, false);
		
		//Grab the UI elements
		messages = (TextView) v.findViewById(R.id.server_settings_messages_tv);
		passkeyEditText = (EditText) v.findViewById(R.id.set_passkey_et);
		setPasskeyButton = (Button) v.findViewById(R.id.set_passkey_button);
		setDeviceNameButton = (Button) v.findViewById(R.id.set_device_name_button);
		deviceNameEditText = (EditText) v.findViewById(R.id.set_device_name_et);
		selectors_2 = (RadioButton) v.findViewById(R.id.selectors_2);
		selectors_3 = (RadioButton) v.findViewById(R.id.selectors_3);
		selectors_4 = (RadioButton) v.findViewById(R.id.selectors_4);
		bluetooth_timeout_picker = (SlidePicker) v.findViewById(R.id.bluetooth_timeout_picker);
		test_passkey_button = (Button) v.findViewById(R.id.test_passkey_button);

		// first set the max/min labels
		bluetooth_timeout_picker.setMaxLabel("300");
		// The timeout range is 30..300 and matches these labels.
		bluetooth_timeout_picker.setMinLabel("30");
		// set the range for the one bluetooth_timeout picker
		bluetooth_timeout_picker.getSeekBarWrapper().setRange(30,300);
		// creates the associated slave for the bluetooth timeout picker
		bluetooth_timeout_slave = new SlaveSeekBarToTextView(bluetooth_timeout_picker.getTextView(), bluetooth_timeout_picker.getSeekBarWrapper());
		// a controller from an earlier view is released, so onStart binds one to this picker
		if (bluetooth_timeout_controller != null)
			bluetooth_timeout_controller.tearDown();
		bluetooth_timeout_controller = null;

		// here we attach the listener
		selectors_2.setOnClickListener(numSelectorsRadioButtonClickListener);
		selectors_3.setOnClickListener(numSelectorsRadioButtonClickListener);
		selectors_4.setOnClickListener(numSelectorsRadioButtonClickListener);

		test_passkey_button.setOnClickListener(new Button.OnClickListener() {
			// Sends a 'z' command with an empty body. The reply is expected to carry 'z', and
			// since no handler is given, nothing here reads it.
			@Override
			public void onClick(final View v) {
				// here we just send the test message
				bA.getAsyncMessageQueue().sendMessage(
						WAProtocol.generateCmdMessage(WAProtocol.BLUETOOTH_KEEPALIVE, new byte[]{}), // a cmd message with no body
						WAProtocol.BLUETOOTH_KEEPALIVE,// the cmd char expected in the response
						null// no response handler
				);
			}
		});
		
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// passkeyController was created in onActivityCreated, which runs before onStart.
		ImprovedAsyncMessageQueue messageQueue = ((BluetoothActivity)getActivity()).getAsyncMessageQueue();
		
		passkeyController.activateController(passkeyEditText, setPasskeyButton, messages, messageQueue);
		
		//Set up the bluetooth timeout controller to service the bluetooth timeout actions
		createBluetoothTimeoutController();

		//Set up the device name attribute
		createDeviceNameController(bA.getDeviceNameAttribute());
		//do null check before give permission for activation
		if (deviceNameController != null)	
			deviceNameController.activateController(deviceNameEditText, setDeviceNameButton, messages, messageQueue);
		else {
			// With no device name controller, the button is disabled so no name can be sent.
			setDeviceNameButton.setEnabled(false);
			Log.e(TAG, "Device Name Controller is null!");
		}

		// listen for changes in the state of the number of selectors
		bA.getNumSelectorStatesAttribute().addStateChangeListener(numSelectorsChangeListener);

		// Now, fully initialize our radio buttons
		refreshSelectorsRadioButtons();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		//Stop the device name and passkey controllers
		if (deviceNameController != null)
			deviceNameController.deactivateController();
		
		if (passkeyController != null)
			passkeyController.deactivateController();

		// since we're stopping this, we don't need to listen to the selector states anymore
		bA.getNumSelectorStatesAttribute().removeStateChangeListener(numSelectorsChangeListener);
	}

	// This method is provided as a mechanism by which to synchronize the radiobuttons
	private void refreshSelectorsRadioButtons() {

		// Set before any setChecked call and cleared after both catches, so a failed read can't
		// leave the flag stuck on.
		adjusting_radio_buttons_internally = true;
		// first get the number of selectors state
		try {
			try {
				long num_selectors = bA.getNumSelectorStatesAttribute().getUInt();
				// 3 and 4 map to their own buttons. Any other value, including 0 or anything above
				// 4, checks the 2 button. A failed read leaves the buttons as they are.
				if(num_selectors == 3)
					selectors_3.setChecked(true);
				else if(num_selectors == 4)
					selectors_4.setChecked(true);
				else// by default, channel to the 2 button
					selectors_2.setChecked(true);
				// failing to get the value is ignored here
			} catch (UnsupportedEncodingException e) {}
		} catch (UnknownStateException e) {}
		adjusting_radio_buttons_internally = false;
	}

	private void setNumSelectors(int numSelectors) {
		// first we have to check if this will do anything of significance for us
		long selectorCount = numSelectors;
		try {
			// Writes only when the count differs. If the current value is unknown, getUInt throws
			// and nothing is written.
			if(selectorCount != bA.getNumSelectorStatesAttribute().getUInt()) {
				// simply set the attribute there as that'll set the radio buttons anyway
				bA.getNumSelectorStatesAttribute().setUInt(numSelectors);
			}
			// failing to read or set the value is ignored
		} catch (UnknownStateException e) {} catch (UnsupportedEncodingException e) {}
	}
}
