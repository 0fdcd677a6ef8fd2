/*
 * Lets the user enter an unlock code and sends it as an UNLOCK_CODE_LOCK command through the
 * BluetoothActivity's message queue, then reports the outcome in a messages TextView.
 * activateController stores the widgets, attaches a watcher that enables the button only for a
 * usable code, registers a reply recipient under the command's id prefix and sets the click
 * handler. A click disables the button until the reply arrives or the queue reports the message as
 * unsent. Both paths show a message and recompute the button state from the current text.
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
 * Handles basic responses of the Unlock Code Fragment's Button, EditText, and messages, TextView
 */
public class UnlockCodeLockController {

	private final static String TAG = UnlockCodeLockController.class.getSimpleName();
	/**
	 * Used both to register messageRecipient and to tag each sent message, so the reply to an
	 * unlock command reaches this controller.
	 */
	private String unlock_id_prefix = String.valueOf(WAProtocol.UNLOCK_CODE_LOCK);


	private EditText unlock_code_edittext;
	private Button unlock_code_lock_button;
	private TextView messages;
	private BluetoothActivity bA;
	
	public void activateController(
			EditText unlock_code_edittext,
			Button unlock_code_lock_button,
			final TextView messages_textview,
			BluetoothActivity bA
			) {
		// first, initialize all of the class state that this UI needs
		this.bA = bA;
		this.messages = messages_textview;
		this.unlock_code_edittext = unlock_code_edittext;
		this.unlock_code_lock_button = unlock_code_lock_button;

		this.unlock_code_edittext.addTextChangedListener(this.unlock_code_watcher);
		
		// The queue is fetched from the activity here and again on each click; it is never stored
		// in a field.
		this.bA.getAsyncMessageQueue().registerRecipient(this.unlock_id_prefix, messageRecipient, TAG);
		
		this.unlock_code_lock_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				long code = getCode();
				// A code of 0 means the text was empty, not numeric or out of range, so nothing is
				// sent.
				if (code != 0) {
					byte[] code_bytes = WAProtocol.U32HexbytesFromLong(code);
					ImprovedAsyncMessageQueue messageQueue = UnlockCodeLockController.this.bA.getAsyncMessageQueue();
					byte[] message = WAProtocol.generateCmdMessage(WAProtocol.UNLOCK_CODE_LOCK,code_bytes);
					messageQueue.sendMessage(message, unlock_id_prefix,messageUnsentHandler);
					UnlockCodeLockController.this.unlock_code_lock_button.setEnabled(false);
				}
			}
		});
		
		// Runs last, so an empty field starts with the button disabled.
		this.setButtonEnabled();
		
	}


	public void deactivateController() {
		this.unlock_code_edittext.removeTextChangedListener(this.unlock_code_watcher);
	}
	
	/**
	 * Unlike getCode, this has no null check on the button, so it must only be called after
	 * activateController.
	 */
	private void setButtonEnabled() {
		this.unlock_code_lock_button.setEnabled(getCode() != 0);
	}
	
	/**
	 * Returns 0 as the "no code" sentinel that the click handler and setButtonEnabled both test.
	 */
	private long getCode() {
		long code = 0;
		if (this.unlock_code_edittext != null) {
			String codestr = this.unlock_code_edittext.getText().toString();
			try {
				code = Long.parseLong(codestr,10);
				// Accepted codes are 1 to 4294967295 inclusive; empty, non-numeric and
				// out-of-range text all give 0.
				if (code > 4294967295l || code < 1) {
					code = 0;
				}
			} catch (NumberFormatException nfex) {
				// there is no number here
			}
		}
		
		return code;
	}
	
	private TextWatcher unlock_code_watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {
			setButtonEnabled();
		}
	};
	

	
	/**
	 * Shows a failure message and enables the button again from the current text so the user can
	 * retry.
	 */
	private ImprovedAsyncMessageQueue.MessageUnsentHandler messageUnsentHandler = new ImprovedAsyncMessageQueue.MessageUnsentHandler() {
		
		@Override
		public void messageUnsent(byte[] message, String id_prefix, int max_attempts) {
			Log.w(TAG,"Message was unsent: "+WAProtocol.getPrintableStringFromMessage(message));
			messages.setText("Failed to send unlock message.");
			setButtonEnabled();
		}
	};
	
	private ImprovedMessageRecipient messageRecipient = new ImprovedMessageRecipient() {
        @Override
        public void receiveMessage(byte[] message, String id_prefix) {
                String error_str = WAProtocol.checkForError(message);
                if (error_str != null) {
                	Log.w(TAG,"Error received from command: "+WAProtocol.getPrintableStringFromMessage(message));
                        messages.setText(error_str);
                } else {
                	// Clearing the field fires unlock_code_watcher, which disables the button
                	// because empty text gives code 0. The setButtonEnabled call below reaches the
                	// same result.
                	unlock_code_edittext.setText("");
                	messages.setText("Successfully unlocked code lock!");
                }
                setButtonEnabled();
        }
	};
}
