/*
 * Lets the user start a code lock on the FCU from a setup key and an unlock code. Activation
 * prefills the key from any value the activity shares, registers for replies under the
 * START_CODE_LOCK prefix and wires the button and two text watchers. The watchers keep the button
 * enabled only while both fields hold a number from 1 to 0xFFFFFFFF. A click packs key, code and
 * current time into one command and queues it. Any reply, success or error, shows a message and
 * clears the setup key on screen and in the activity, while a send failure only shows a failure
 * message.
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

import java.io.ByteArrayOutputStream;

public class CodeLockStartLockController {

    private EditText temp_setup_key_et, unlock_code_et;
    private TextView messages;
    private Button start_code_lock_button;
    private BluetoothActivity bA;
    /**
     * Routing key for replies: the command code as text. The same string registers the recipient
     * and tags the sent message, so the reply reaches messageRecipient.
     */
    private String start_code_lock_prefix = String.valueOf(WAProtocol.START_CODE_LOCK);
    private static final String TAG = CodeLockStartLockController.class.getSimpleName();

    public void activateController(EditText key_et, EditText unlock_et, Button bt, TextView messages, BluetoothActivity bA) {
        this.messages = messages;
        start_code_lock_button = bt;
        temp_setup_key_et = key_et;
        unlock_code_et = unlock_et;
        this.bA = bA;

        long externally_shared_key = bA.getSharedTempSetupKey();

        // Zero means no key is shared; it is also the value the reply handler stores to clear the
        // shared key.
        if (externally_shared_key != 0) {
            temp_setup_key_et.setText(Long.toString(externally_shared_key,10));
        }

        final ImprovedAsyncMessageQueue messageQueue = bA.getAsyncMessageQueue();

        messageQueue.registerRecipient(start_code_lock_prefix, messageRecipient, TAG);

        start_code_lock_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These values are normally nonzero, since the button is only enabled after both
                // fields pass the range check.
                long setup_code = getTempKey();
                long unlock_code = getUnlockCode();
                // Unix time in whole seconds, which fits the 32-bit field that U32HexbytesFromLong
                // produces.
                long timestamp_seconds = System.currentTimeMillis() / 1000;
                // payload: setup key, unlock code, timestamp
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Each value is converted to its U32 hex-byte form, and the three results are
                // appended back to back with no separator.
                byte[] setup_code_bytes = WAProtocol.U32HexbytesFromLong(setup_code);
                baos.write(setup_code_bytes, 0, setup_code_bytes.length);
                byte[] code_bytes = WAProtocol.U32HexbytesFromLong(unlock_code);
                baos.write(code_bytes, 0, code_bytes.length);
                byte[] timestamp_bytes = WAProtocol.U32HexbytesFromLong(timestamp_seconds);
                baos.write(timestamp_bytes, 0, timestamp_bytes.length);
                byte[] start_code_lock_cmd = WAProtocol.generateCmdMessage(WAProtocol.START_CODE_LOCK, baos.toByteArray());
                // If the queue gives up on delivery, messageUnsentHandler is called instead of the
                // recipient.
                messageQueue.sendMessage(start_code_lock_cmd, start_code_lock_prefix, messageUnsentHandler);
            }
        });

        temp_setup_key_et.addTextChangedListener(temp_key_watcher);
        unlock_code_et.addTextChangedListener(unlock_code_text_watcher);
        // Sets the starting state, because the watchers only fire on later edits; this also covers
        // a key prefilled above.
        setStartCodeLockButtonEnabled();
    }

    public void deactivateController() {
        unlock_code_et.removeTextChangedListener(unlock_code_text_watcher);
        temp_setup_key_et.removeTextChangedListener(temp_key_watcher);
    }

    private TextWatcher temp_key_watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            setStartCodeLockButtonEnabled();
        }
    };

    private TextWatcher unlock_code_text_watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            setStartCodeLockButtonEnabled();
        }
    };

    private void setStartCodeLockButtonEnabled() {
        // Example: unlock code "1234" with an empty key field gives 0 for the key, so the button
        // is disabled.
        start_code_lock_button.setEnabled(getUnlockCode() != 0 && getTempKey() != 0);
    }

    private long getUnlockCode() {
        long ret = 0;

        if (unlock_code_et != null) {
            String ret_str = unlock_code_et.getText().toString();
            try {
                ret = Long.parseLong(ret_str);
                // Accepts 1 through 0xFFFFFFFF inclusive; "0", "-5" or "abc" all give 0.
                if (ret > 0xFFFFFFFFL || ret < 0x1) {
                    ret = 0;
                }
            } catch (NumberFormatException e) {
                // nothing to do here, just leave ret as 0
            }
        }

        return ret;
    }

    private long getTempKey() {
        long ret = 0;

        if (temp_setup_key_et != null) {
            String ret_str = temp_setup_key_et.getText().toString();
            try {
                ret = Long.parseLong(ret_str);
                // Same range check as getUnlockCode: "4294967296" is one above the limit and gives
                // 0.
                if (ret > 0xFFFFFFFFL || ret < 0x1) {
                    ret = 0;
                }
            } catch (NumberFormatException e) {
                // pass
            }
        }

        return ret;
    }
    private ImprovedAsyncMessageQueue.MessageUnsentHandler messageUnsentHandler = new ImprovedAsyncMessageQueue.MessageUnsentHandler() {
        @Override
        public void messageUnsent(byte[] message, String id_prefix, int attempts) {
            Log.e(TAG,"Message was unsent " + WAProtocol.getPrintableStringFromMessage(message));
            // Only the status text changes; both fields and the shared key are kept.
            messages.setText("Failed to start code lock.");
        }
    };

    private ImprovedMessageRecipient messageRecipient = new ImprovedMessageRecipient() {
        @Override
        public void receiveMessage(byte[] message, String id_prefix) {
            String maybe_error = WAProtocol.checkForError(message);

            if (maybe_error != null) {
                messages.setText(maybe_error);
            } else {
                // On success only the unlock code is cleared here; the setup key is cleared below
                // for both outcomes.
                unlock_code_et.setText("");
                messages.setText("Code lock started!");
            }

            // Stores zero, the value activateController treats as no key, so a later activation
            // leaves the key field empty.
            bA.shareTempSetupKey(0L);
            temp_setup_key_et.setText("");
        }
    };
}
