/*
 * Enables a button only while the EditText holds a usable temporary setup key, and on click shares
 * that key with the BluetoothActivity and sends a SET_CODE_LOCK_SETUP_KEY command through the
 * message queue. activateController must run first: it stores the widgets and queue, attaches the
 * text watcher, sets the button's starting state, registers a reply recipient under the command's
 * prefix and hooks the click. A send disables the button. Either a reply through messageRecipient
 * or a failed send through messageUnsentHandler enables it again, based on the current text.
 * deactivateController detaches only the text watcher.
 */
package com.fennovio.wa_client.controller;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennovio.wa_client.BluetoothActivity;
import com.fennovio.wa_client.fcu.model.ImprovedAsyncMessageQueue;
import com.fennovio.wa_client.fcu.model.ImprovedMessageRecipient;
import com.fennovio.wa_client.fcu.model.WAProtocol;

/**
 * TL is Top Level - this controller works with the bluetooth activity.
 */
public class TLTempKeyController {

	private final static String TAG = TLTempKeyController.class.getSimpleName();

	/**
	 * The command code as a string is the id prefix for both the recipient registration and each
	 * sent message, so replies to this command are routed back to messageRecipient.
	 */
	private final static String set_temp_key_prefix = String.valueOf(WAProtocol.SET_CODE_LOCK_SETUP_KEY);


	private BluetoothActivity bluetoothActivity;
	private EditText onetime_setup_key_et;
	private Button set_code_lock_temp_setup_key_button;
	private TextView messages;
	private ImprovedAsyncMessageQueue messageQueue;

	public void activateController(
			EditText onetime_setup_key_et,
			Button set_code_lock_temp_setup_key_button,
			BluetoothActivity bA,
			final ImprovedAsyncMessageQueue messageQueue
			) {
		// first, initialize all of the class state that this UI needs
		this.bluetoothActivity = bA;

		this.onetime_setup_key_et = onetime_setup_key_et;
		this.set_code_lock_temp_setup_key_button = set_code_lock_temp_setup_key_button;
		this.messageQueue = messageQueue;

		this.onetime_setup_key_et.addTextChangedListener(this.setup_temp_key_watcher);

		this.setButtonEnabled();

		this.messageQueue.registerRecipient(TLTempKeyController.set_temp_key_prefix, messageRecipient, TAG);

		this.set_code_lock_temp_setup_key_button.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { set_onetime_setup_code(); }});

	}




	/**
	 * The null check means a call made before activateController does nothing instead of touching
	 * a missing button.
	 */
	private void setButtonEnabled() {
		if(this.set_code_lock_temp_setup_key_button != null) {
			this.set_code_lock_temp_setup_key_button.setEnabled(getTempKey() != 0);
		}
	}

	/**
	 * Returns 0 as the "no key" sentinel that every caller tests. For example, "12ab" throws
	 * NumberFormatException, which is logged, and the key stays 0.
	 */
	private long getTempKey() {
		long key = 0;
		if(this.onetime_setup_key_et != null) {
			String key_str = this.onetime_setup_key_et.getText().toString();
			try {
				key = Long.parseLong(key_str);
				// Accepted keys are 1 to 4294967295 inclusive; "0", "-5" and unparseable text all
				// give 0, which means no key.
				if(key > 4294967295l || key < 1) {
					key = 0;
				}
			} catch (NumberFormatException e) {
				Log.i(TAG,"Could not parse a number from the provided temp setup key text.");
			}
		}
		return key;
	}

	/**
	 * Recomputes the button state after every edit, so the button follows the text as it is typed.
	 */
	private TextWatcher setup_temp_key_watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			setButtonEnabled();
		}
	};

	/**
	 * Only the text watcher is removed; the click listener and the queue registration stay in
	 * place.
	 */
	public void deactivateController() {
		this.onetime_setup_key_et.removeTextChangedListener(this.setup_temp_key_watcher);
	}

	/**
	 * Reads the key again at click time rather than relying on the button state. The button stays
	 * disabled until messageUnsent or receiveMessage calls setButtonEnabled, which stops a second
	 * send while one is pending.
	 */
	private void set_onetime_setup_code() {
		long key = getTempKey();

		if(key != 0) {
			byte[] key_bytes = WAProtocol.U32HexbytesFromLong(key);
			this.bluetoothActivity.shareTempSetupKey(key);
			this.messageQueue.sendMessage(WAProtocol.generateCmdMessage(WAProtocol.SET_CODE_LOCK_SETUP_KEY,key_bytes),set_temp_key_prefix,this.messageUnsentHandler);
			this.set_code_lock_temp_setup_key_button.setEnabled(false);
		}

	}
	/**********************
	 * Message Recipient Info
	 */
	private ImprovedAsyncMessageQueue.MessageUnsentHandler messageUnsentHandler =
			new ImprovedAsyncMessageQueue.MessageUnsentHandler() {

		// Called once the queue gives up on the message; the button is enabled again from the
		// current text so the user can retry.
		@Override
		public void messageUnsent(byte[] message, String id_prefix, int max_attempts) {

			Log.e(TAG,"Failed to send message");

			setButtonEnabled();
		}
	};

	private ImprovedMessageRecipient messageRecipient = new ImprovedMessageRecipient() {
		@Override
		public void receiveMessage(byte[] message, String id_prefix) {
			
			assert id_prefix == set_temp_key_prefix;
			
			// A non-null result describes an error reply, which is only logged; in both cases the
			// button is enabled again.
			String error_str = WAProtocol.checkForError(message);
			
			if (error_str != null) {
				Log.e(TAG,"Got an error message "+error_str);
			}

			setButtonEnabled();
		}
	};




}
