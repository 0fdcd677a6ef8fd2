/*
 * Code-lock screen with three actions: starting a lock, extending it by a number of minutes, and
 * unlocking it. Starting, unlocking and the base-minutes display are delegated to controller
 * objects that are created once, given the views in onResume and detached in onPause; the extend
 * action is handled here. Extension minutes are checked on every edit to enable the button, then
 * converted to seconds and sent through the activity's message queue. The reply comes back to a
 * recipient registered under the same command id, and only an error reply changes the message
 * view.
 */
package com.fennovio.wa_client.controller.frags;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fennovio.wa_client.BluetoothActivity;
import com.fennovio.wa_client.R;
import com.fennovio.wa_client.controller.CodeLockBaseMinutesTextViewController;
import com.fennovio.wa_client.controller.CodeLockStartLockController;
import com.fennovio.wa_client.controller.UnlockCodeLockController;
import com.fennovio.wa_client.fcu.model.ImprovedMessageRecipient;
import com.fennovio.wa_client.fcu.model.WAProtocol;

public class CodeLockFragment extends Fragment {
    public static final String TAG=CodeLockFragment.class.getSimpleName();

    private BluetoothActivity bluetoothActivity;

    private Button startCodeLockButton;
    private Button extendCodeLockButton;
    private Button unlockCodeLockButton;
    private EditText tempKeyEditText;
    private EditText codeEditText;
    private TextView code_lock_messages_tv;
    private EditText extendCodeLockMinutesEditText;
    private EditText unlockCodeLockEditText;

    private CodeLockBaseMinutesTextViewController codeLockBaseMinutesTextViewController;
    private CodeLockStartLockController codeLockStartLockController;
    private UnlockCodeLockController unlockCodeLockController;

    /**
     * Re-checks the extend button after each edit; attached in onResume and detached in onPause,
     * so it is never registered twice.
     */
    private TextWatcher extend_lock_text_watcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void afterTextChanged(Editable editable) {
            setExtendCodeLockButtonEnabled();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.code_lock,container,false);
        code_lock_messages_tv=(TextView)v.findViewById(R.id.code_lock_messages_tv);
        tempKeyEditText=(EditText)v.findViewById(R.id.setup_key_edittext);
        startCodeLockButton=(Button)v.findViewById(R.id.start_code_lock_button);
        codeEditText=(EditText)v.findViewById(R.id.code_lock_code_edittext);
        extendCodeLockButton=(Button)v.findViewById(R.id.extend_code_lock_button);
        extendCodeLockMinutesEditText=(EditText)v.findViewById(R.id.extend_code_lock_edittext);
        // Starts disabled until onResume or the watcher sees a valid minute count.
        extendCodeLockButton.setEnabled(false);
        extendCodeLockMinutesEditText.setBackgroundColor(Color.RED);
        extendCodeLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The passkey is added by the queue, as for the absolute lock's 'L'.
                byte[] seconds_bytes=WAProtocol.U32HexbytesFromLong(getExtendMinutes()*60);
                // Minutes are turned into seconds before encoding, so 90 minutes is sent as 5400;
                // the reply is routed by the PASSKEY_EXTEND_CODE_LOCK id to extend_recipient.
                bluetoothActivity.getAsyncMessageQueue().sendMessage(
                     WAProtocol.generateCmdMessage(WAProtocol.PASSKEY_EXTEND_CODE_LOCK,seconds_bytes)
                    ,WAProtocol.PASSKEY_EXTEND_CODE_LOCK
                    ,null
                );
            }
        });
        unlockCodeLockButton=(Button)v.findViewById(R.id.unlock_code_lock_button);
        unlockCodeLockEditText=(EditText)v.findViewById(R.id.unlock_code_edittext);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bluetoothActivity=(BluetoothActivity)getActivity();
        // The controllers are created only when null, so a repeated onActivityCreated on the same
        // instance reuses them.
        if (codeLockBaseMinutesTextViewController==null){
            codeLockBaseMinutesTextViewController=new CodeLockBaseMinutesTextViewController();
        }
        if (codeLockStartLockController==null){
            codeLockStartLockController=new CodeLockStartLockController();
        }
        if (unlockCodeLockController==null){
            unlockCodeLockController=new UnlockCodeLockController();
        }
        // Registers the extend reply handler under TAG on each onActivityCreated; the handler
        // writes to code_lock_messages_tv, which onCreateView has already set by then.
        bluetoothActivity.getAsyncMessageQueue().registerRecipient(WAProtocol.PASSKEY_EXTEND_CODE_LOCK,extend_recipient,TAG);
    }

    /**
     * Initialised with the instance, so it exists before onActivityCreated registers it.
     */
    private ImprovedMessageRecipient extend_recipient=new ImprovedMessageRecipient() {
        @Override
        public void receiveMessage(byte[] message, String id_prefix) {
            // A null result means no error, and the message text is left untouched.
            String maybe_error=WAProtocol.checkForError(message);
            if (maybe_error!=null){
                code_lock_messages_tv.setText(maybe_error);
            }
        }
    };

    private void setExtendCodeLockButtonEnabled(){
        // Zero stands for any invalid input, so empty, non-numeric or out-of-range text keeps the
        // button disabled.
        extendCodeLockButton.setEnabled(getExtendMinutes()!=0);
    }

    @Override
    public void onResume() {
        super.onResume();
        setExtendCodeLockButtonEnabled();

        extendCodeLockMinutesEditText.addTextChangedListener(extend_lock_text_watcher);
        // The controllers are wired to the current views here, not in onCreateView, because
        // onPause detaches them and each resume must attach them again.
        codeLockBaseMinutesTextViewController.activateController(code_lock_messages_tv
            ,bluetoothActivity.getCodeLockBaseSecondsAttribute());
        codeLockStartLockController.activateController(tempKeyEditText
            ,codeEditText,startCodeLockButton,code_lock_messages_tv,bluetoothActivity);
        unlockCodeLockController.activateController(unlockCodeLockEditText, unlockCodeLockButton, code_lock_messages_tv, bluetoothActivity);

    }

    @Override
    public void onPause() {
        super.onPause();
        extendCodeLockMinutesEditText.removeTextChangedListener(extend_lock_text_watcher);
        codeLockBaseMinutesTextViewController.deactivateController();
        codeLockStartLockController.deactivateController();
        unlockCodeLockController.deactivateController();

    }


    /**
     * Returns the typed minutes, or 0 when the view is missing, the text does not parse as a long,
     * or the value lies outside 1 to 4294967296 inclusive. Example: "90" gives 90, while "0",
     * "-5", "abc" and "" all give 0.
     */
    private long getExtendMinutes(){
        long minutes=0;
        if (extendCodeLockMinutesEditText!=null){
            String minutes_str=extendCodeLockMinutesEditText.getText().toString();
            try {
                minutes=Long.parseLong(minutes_str);
                if (minutes>4294967296L || minutes<1){
                    minutes=0;
                }
            }
            catch(NumberFormatException nfe){
                //do nothing - leave minutes at 0
            }
        }
        return minutes;
    }

}
