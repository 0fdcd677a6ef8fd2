/*
 * Lets the user rename the FCU through a string attribute. The button is enabled only while the
 * field holds 1 to 10 characters. A click hands the text to the attribute's setString. Replies
 * under the attribute's SET prefix are routed to device_name_recipient, which shows either the
 * error or the new name and clears the field. The attribute must be passed to the constructor,
 * because activateController reads its prefix.
 */
package com.fennovio.wa_client.controller;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennovio.wa_client.fcu.model.HB_String_Attribute;
import com.fennovio.wa_client.fcu.model.ImprovedAsyncMessageQueue;
import com.fennovio.wa_client.fcu.model.ImprovedMessageRecipient;
import com.fennovio.wa_client.fcu.model.WAProtocol;

import java.util.Arrays;

public class ServerSettingsDeviceNameController {

    private EditText deviceNameEditText;
    private Button setDeviceNameButton;
    private TextWatcher name_text_watcher;

    private TextView messages;

    public ServerSettingsDeviceNameController(
            HB_String_Attribute device_name_attr) {
        this.device_name_attr = device_name_attr;
    }


    public void activateController(EditText et, Button button, TextView messages, ImprovedAsyncMessageQueue messageQueue) {
        deviceNameEditText = et;
        setDeviceNameButton = button;
        this.messages = messages;

        name_text_watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: "Garage" (6 characters) enables the button; an empty field or an
                // 11-character name disables it.
                setDeviceNameButton.setEnabled(deviceNameEditText.getText().toString().length() < 11 && deviceNameEditText.getText().toString().length() > 0);
            }
        };

        deviceNameEditText.addTextChangedListener(name_text_watcher);
        // The same check runs once now, because the watcher only reacts to later edits.
        setDeviceNameButton.setEnabled(deviceNameEditText.getText().toString().length() < 11 && deviceNameEditText.getText().toString().length() > 0);

        messageQueue.registerRecipient(device_name_attr.prefixSET(), device_name_recipient, ServerSettingsDeviceNameController.class.getSimpleName());

        setDeviceNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No message is built here; the reply for the attribute's SET prefix comes back
                // through device_name_recipient.
                device_name_attr.setString(deviceNameEditText.getText().toString());
            }
        });
    }

    private ImprovedMessageRecipient device_name_recipient = new ImprovedMessageRecipient() {
        @Override
        public void receiveMessage(byte[] message, String id_prefix) {
            String maybe_error = WAProtocol.checkForError(message);

            if (maybe_error != null) {
                messages.setText("Error: " + maybe_error);
            } else {
                String new_device_name = new String(
                        WAProtocol.reduceHexBytesToByteArray(Arrays.copyOfRange(message,5,message.length)));

                messages.setText("Successfully changed device name to " + new_device_name);

                // Clearing the field fires the watcher, which disables the button for the empty
                // text.
                deviceNameEditText.setText("");
            }
        }
    };

    private HB_String_Attribute device_name_attr;

    public void deactivateController() {
        deviceNameEditText.removeTextChangedListener(name_text_watcher);
    }
}
