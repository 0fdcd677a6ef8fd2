/*
 * Changes the FCU's passkey and saves the new value locally for the current device. A click
 * disables the button, records the trimmed text as the passkey being set and sends a SET_PASSKEY
 * command; while that value is non-null the button stays disabled. Both outcomes clear the pending
 * value and enable the button again: a reply routed to passkeyRecipient, or a send failure
 * reported to passkeyMessageUnsentHandler. On a successful reply, the passkey echoed back in the
 * reply, not the typed text, is saved through PasskeyEditor for the current device address.
 */
package com.fennovio.wa_client.controller;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennovio.wa_client.CurrentDeviceAccessor;
import com.fennovio.wa_client.PasskeyEditor;
import com.fennovio.wa_client.fcu.model.ImprovedAsyncMessageQueue;
import com.fennovio.wa_client.fcu.model.ImprovedMessageRecipient;
import com.fennovio.wa_client.fcu.model.WAProtocol;

import java.util.Arrays;

public class ServerSettingsPasskeyController {
    private EditText passkeyEditText;
    private Button setPasskeyButton;
    private PasskeyEditor passkeyEditor;
    private CurrentDeviceAccessor deviceAccessor;
    private TextWatcher passkey_text_watcher;
    private TextView messages;

    /**
     * Non-null only while a change awaits its outcome: set on click, cleared by the reply handler
     * and by the failure handler.
     */
    private String passkey_being_set;
    private static final String set_passkey_id_prefix = String.valueOf(WAProtocol.SET_PASSKEY);
    private static final String TAG = ServerSettingsPasskeyController.class.getSimpleName();

    public ServerSettingsPasskeyController(PasskeyEditor passkeyEditor, CurrentDeviceAccessor deviceAccessor) {
        this.passkeyEditor = passkeyEditor;
        this.deviceAccessor = deviceAccessor;
    }

    public void activateController(EditText et, Button button, TextView tv, final ImprovedAsyncMessageQueue messageQueue) {
        passkeyEditText = et;
        setPasskeyButton = button;
        messages = tv;

        passkey_text_watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setButtonEnabled();
            }
        };

        passkeyEditText.addTextChangedListener(passkey_text_watcher);
        setButtonEnabled();

        messageQueue.registerRecipient(set_passkey_id_prefix, passkeyRecipient, TAG);

        setPasskeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // lock until we receive a message back
                setPasskeyButton.setEnabled(false);
                passkey_being_set = passkeyEditText.getText().toString().trim();
                // Example: "  abc " is sent as "abc". getBytes uses the platform default charset,
                // and a field of only spaces sends a command with no passkey bytes.
                byte[] msg = WAProtocol.generateCmdMessage(WAProtocol.SET_PASSKEY, passkey_being_set.getBytes());
                messageQueue.sendMessage(msg, set_passkey_id_prefix, passkeyMessageUnsentHandler);
            }
        });
    }

    private void setButtonEnabled() {
        if (setPasskeyButton != null && passkeyEditText != null) {
            // The 16-character limit is checked on the untrimmed text; 17 characters disables the
            // button, and an empty field leaves it enabled. It stays disabled while a change
            // awaits its reply.
            setPasskeyButton.setEnabled(passkey_being_set == null && passkeyEditText.getText().toString().length() < 17);
        }
    }

    public void deactivateController() {
        passkeyEditText.removeTextChangedListener(passkey_text_watcher);
    }

    private ImprovedAsyncMessageQueue.MessageUnsentHandler passkeyMessageUnsentHandler = new ImprovedAsyncMessageQueue.MessageUnsentHandler() {
        @Override
        public void messageUnsent(byte[] message, String id_prefix, int attempts) {

            // Compares references; it matches when the queue passes back the same constant string
            // that was given to sendMessage.
            assert id_prefix == set_passkey_id_prefix;

            Log.e(TAG,"Could not change server passkey because of connection failure.");
            messages.setText("Connection to FCU failed before passkey change could occur.");
            // Clearing the pending value lets later edits re-enable the button through
            // setButtonEnabled.
            passkey_being_set = null;
            setPasskeyButton.setEnabled(true);
        }
    };

    private ImprovedMessageRecipient passkeyRecipient = new ImprovedMessageRecipient() {
        @Override
        public void receiveMessage(byte[] response, String id_prefix) {

            String maybe_error = WAProtocol.checkForError(response);

            if (maybe_error != null) {
                messages.setText("Error: " + maybe_error);
            } else {
                // get the ascii string out of this thing
                String new_passkey = new String(Arrays.copyOfRange(response,1,response.length));

                // Saved under whichever device address the accessor reports at the moment the
                // reply arrives.
                passkeyEditor.setPasskeyForDevice(deviceAccessor.getCurrentDeviceAddress(), new_passkey);

                if (new_passkey.equals("")) {
                    new_passkey = "<blank>";
                }

                Log.v(TAG,"Changed passkey on FCU/server.");

                messages.setText("Successfully changed FCU passkey to " + new_passkey + ".");

                // Clearing the field fires the watcher, but the button stays disabled until
                // passkey_being_set is cleared at the end of this method.
                passkeyEditText.setText("");

                // The Handler posts to the looper of the thread running this callback; after 3000
                // ms the message is replaced by one that leaves the passkey out.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        messages.setText("Successfully changed FCU passkey.");
                    }
                },3000);
            }

            // Runs after both error and success replies, so an error also re-enables the button.
            passkey_being_set = null;
            setPasskeyButton.setEnabled(true);
        }
    };
}
