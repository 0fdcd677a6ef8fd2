/*
 * Shows and changes the tournament lock of a device that the activity's asynchronous message queue
 * talks to. A background thread started in onCreate sleeps and then sends two queries: a
 * remaining-lock command and a 12-byte read starting at EE_LOC.ABS_LOCK_END_4. Replies are
 * delivered by id prefix to the recipients registered in onActivityCreated. The remaining-lock
 * handler picks the next sleep interval from the answer and interrupts the thread so the new
 * interval takes effect. Picker buttons either send an absolute lock command or write code lock
 * attributes held by the activity, and onDestroy stops the thread.
 */
package com.fennovio.wa_client.controller.frags;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.fennovio.wa_client.BluetoothActivity;
import com.fennovio.wa_client.R;
import com.fennovio.wa_client.controller.TLTempKeyController;
import com.fennovio.wa_client.fcu.model.EE_LOC;
import com.fennovio.wa_client.fcu.model.ImprovedAsyncMessageQueue;
import com.fennovio.wa_client.fcu.model.ImprovedMessageRecipient;
import com.fennovio.wa_client.fcu.model.QueryableState;
import com.fennovio.wa_client.fcu.model.UnknownStateException;
import com.fennovio.wa_client.fcu.model.WAProtocol;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Holds the view references, the cached display strings and the polling state that the UI
 * callbacks, the reply handlers and the query thread share.
 */
public class TournamentLockFragment extends Fragment {
    private final static String TAG = TournamentLockFragment.class.getSimpleName();

    // Message id prefixes used to route responses back to the recipients below.
    private final static String set_abs_lock_id_prefix = String.valueOf(WAProtocol.SET_ABS_LOCK);
    private final static String get_longer_lock_id_prefix = String.valueOf(WAProtocol.GET_LONGER_LOCK);
    /**
     * Built from the same address and length as the read in query_lockouts, so the id sent with
     * that read is the one registered for estimates_recipient.
     */
    private final static String lock_estimates_id_prefix =
            WAProtocol.GET_HEXBYTES + new String(WAProtocol.getHexBytesPrefixBytes(EE_LOC.ABS_LOCK_END_4, 12));

    /**
     * Ten minutes; this is the polling interval when no lock is active, and also the interval for
     * the first sleep after onCreate.
     */
    private final static int DEFAULT_SLEEP_MS = 600000;

    // When it looks like a lock is getting close to being removed, wake up this often to query it.
    private final static int SHORT_SLEEP_MS = 6000;

    // When it looks like a lock is getting fairly close to being removed, wake up this often
    // to query it.
    private final static int ACTIVE_SLEEP_MS = 60000;


    /**
     * In minutes these limits are 180 and 4320; update_buttons_based_on_picker_state compares the
     * picker total against them.
     */
    public final static int MAX_ABS_LOCK_SECONDS = 60*60*3; // 3 hours
    public final static int MAX_CODE_LOCK_SECONDS = 60*60*24*3; // 3 days

    /**
     * This string and the two estimate strings keep the last text shown, so onCreateView can
     * restore it when the view is rebuilt.
     */
    private TextView lock_time_remaining;
    private String lock_time_string;

    private TextView absolute_lock_time_remaining_estimate_tv;
    private TextView code_lock_time_remaining_estimate_tv;

    private NumberPicker hours_picker;
    private NumberPicker minutes_picker;

    private Button set_absolute_lock_time_button;
    private Button set_code_lock_base_time_button;
    private Button set_code_lock_max_time_button;

    private Button set_code_lock_temp_setup_code_button;
    private EditText onetime_setup_key_et;

    private TLTempKeyController tempKeyController;

    private String abs_lock_estimate_string;
    private String code_lock_estimate_string;

    // Set by the lock query response handler.
    private int seconds_remaining = 0;
    /**
     * Set only in onDestroy; the thread checks it after each sleep or interrupt and leaves its
     * loop once it is true.
     */
    private boolean kill_query_thread = false;
    private Thread lock_query_thread;
    /**
     * The thread reads this before each sleep. l_recipient replaces it and then interrupts the
     * thread, so a sleep already running is cut short and restarted with the new value.
     */
    private Integer sleep_ms = DEFAULT_SLEEP_MS;

    private BluetoothActivity bluetoothActivity;
    private ImprovedAsyncMessageQueue messageQueue;
    /**
     * Registered with the activity's state manager in onStart and removed in onStop;
     * resetInternalState writes to the views, so it relies on onCreateView having run.
     */
    private QueryableState queryableStateHolder = new QueryableState() {
        @Override
        public void requestStateQuery() {
            query_lockouts();
        }

        @Override
        public void resetInternalState() {
            lock_time_string = "Lock state unknown.";
            lock_time_remaining.setText(lock_time_string);
            absolute_lock_time_remaining_estimate_tv.setText("");
            code_lock_time_remaining_estimate_tv.setText("");
        }
    };

    /**
     * Only logs the failure; nothing here retries the message or changes the display.
     */
    private ImprovedAsyncMessageQueue.MessageUnsentHandler messageUnsentHandler =
            new ImprovedAsyncMessageQueue.MessageUnsentHandler() {
                @Override
                public void messageUnsent(byte[] message, String id_prefix, int attempts) {
                    Log.w(TAG, "Message with prefix " + id_prefix + " failed to send after " +
                            attempts + " attempts... " + WAProtocol.getPrintableStringFromMessage(message));
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lock_query_thread = new Thread() {
            @Override
            public void run() {
                // An interrupt does not trigger a query: the catch goes straight back to the loop
                // test and sleeps again with whatever sleep_ms now holds. Only a sleep that ends
                // on its own leads to query_lockouts.
                while (! kill_query_thread) {
                    try {
                        Log.v(TAG, "Lock query thread sleeping for ms " + String.valueOf(sleep_ms));
                        Thread.sleep(sleep_ms);
                        Log.v(TAG, "Lock query thread woke normally.");
                    } catch (InterruptedException e) {
                        Log.w(TAG, "Lock query thread interrupted but not querying.");
                        continue;
                    }
                    Log.v(TAG, "Querying lockouts...");
                    query_lockouts();
                }
            }
        };
        Log.w(TAG, "Starting new lockout query thread.");
        // The thread starts before the view or the message queue exist; query_lockouts does
        // nothing while messageQueue is null.
        lock_query_thread.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.tournament_lock, container, false);

        lock_time_remaining = (TextView) v.findViewById(R.id.overall_lockout_time_remaining_tv);
        absolute_lock_time_remaining_estimate_tv = (TextView) v.findViewById(R.id.absolute_lock_status_textview);
        code_lock_time_remaining_estimate_tv = (TextView) v.findViewById(R.id.code_lock_status_textview);

        hours_picker = (NumberPicker) v.findViewById(R.id.abs_lockout_hours_picker);
        minutes_picker = (NumberPicker) v.findViewById(R.id.abs_lockout_minutes_picker);
        // The pickers allow up to 72 hours 59 minutes, 4379 minutes in all, which is more than
        // either limit, so update_buttons_based_on_picker_state disables buttons beyond them.
        hours_picker.setMaxValue(72);
        hours_picker.setMinValue(0);
        minutes_picker.setMaxValue(59);
        minutes_picker.setMinValue(0);

        set_absolute_lock_time_button = (Button) v.findViewById(R.id.add_picker_abs_lockout_button);
        set_code_lock_base_time_button = (Button) v.findViewById(R.id.set_up_code_lockout_base_time_button);
        set_code_lock_max_time_button =
                (Button) v.findViewById(R.id.set_up_code_lockout_max_time_button);
        set_code_lock_temp_setup_code_button = (Button) v.findViewById(R.id.set_temp_setup_key_button);
        onetime_setup_key_et = (EditText) v.findViewById(R.id.temp_setup_key_edittext);

        set_absolute_lock_time_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three buttons use the combined picker total in minutes; for example, 1 hour
                // and 30 minutes gives 90.
                set_absolute_lockout_length(getPickerMinutes());
            }
        });

        set_code_lock_base_time_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepare_code_lock_time(getPickerMinutes());
            }
        });

        set_code_lock_max_time_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepare_code_lock_max_time(getPickerMinutes());
            }
        });


        hours_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                update_buttons_based_on_picker_state();
            }
        });

        minutes_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                update_buttons_based_on_picker_state();
            }
        });

        // Restores text from replies that arrived before this view was created.
        if (lock_time_string != null) {
            lock_time_remaining.setText(lock_time_string);
        }

        if (abs_lock_estimate_string != null) {
            absolute_lock_time_remaining_estimate_tv.setText(abs_lock_estimate_string);
        }
        if (code_lock_estimate_string != null) {
            code_lock_time_remaining_estimate_tv.setText(code_lock_estimate_string);
        }

        return v;
    }

    private ImprovedMessageRecipient estimates_recipient = new ImprovedMessageRecipient() {
        @Override
        public void receiveMessage(byte[] message, String id_prefix) {
            // A reply shorter than 29 bytes is only logged, and the estimates already shown stay
            // unchanged.
            if (message.length < 29) {
                Log.e(TAG, "Did not receive response of expected length (29)... " + message.length);
            } else {
                // Bytes 5 to 28 hold three 8-byte fields: the absolute lock end, the code lock end
                // and a cumulative count. Each is reversed as a U32 and then converted from hex
                // bytes to a number. The first five bytes are not read.
                byte[] abs_end = Arrays.copyOfRange(message, 5, 13);
                byte[] code_end = Arrays.copyOfRange(message, 13, 21);
                byte[] cumul = Arrays.copyOfRange(message, 21, 29);

                try {
                    long abs_end_seconds = WAProtocol.longFromHexbytes(
                            WAProtocol.reverseU32HexbytesEndianness(abs_end));
                    long code_end_seconds = WAProtocol.longFromHexbytes(
                            WAProtocol.reverseU32HexbytesEndianness(code_end));
                    long cumul_seconds = WAProtocol.longFromHexbytes(
                            WAProtocol.reverseU32HexbytesEndianness(cumul));

                    // Remaining time is the end time minus the cumulative count. For example, an
                    // end of 5000 and a cumulative count of 3200 leave 1800 seconds, shown as "<
                    // 31 minutes", and 30 seconds show as "< 1 minutes". Zero or negative means
                    // no lock.
                    long code_lock_remaining_estimate_seconds = code_end_seconds - cumul_seconds;
                    long abs_lock_remaining_estimate_seconds = abs_end_seconds - cumul_seconds;

                    if (code_lock_remaining_estimate_seconds > 0) {
                        // Integer division plus one also moves an exact minute up by one, so 120
                        // seconds gives 2 + 1 and shows as "< 3 minutes".
                        code_lock_estimate_string = "Estimated code lock: < " +
                                (code_lock_remaining_estimate_seconds / 60 + 1) + " minutes.";
                        code_lock_time_remaining_estimate_tv.setText(code_lock_estimate_string);
                    } else {
                        code_lock_estimate_string = "No code lock is active.";
                        code_lock_time_remaining_estimate_tv.setText(code_lock_estimate_string);
                    }

                    if (abs_lock_remaining_estimate_seconds > 0) {
                        abs_lock_estimate_string = "Estimated absolute lock: < " +
                                (abs_lock_remaining_estimate_seconds / 60 + 1) + " minutes.";
                        absolute_lock_time_remaining_estimate_tv.setText(abs_lock_estimate_string);
                    } else {
                        abs_lock_estimate_string = "No absolute lock is active.";
                        absolute_lock_time_remaining_estimate_tv.setText(abs_lock_estimate_string);
                    }

                } catch (UnsupportedEncodingException e) {
                    // On a parse failure neither estimate is updated, and only the absolute end
                    // field goes into the log.
                    Log.e(TAG, "Invalid bytes found parsing hexbytes. This is very, very bad. "
                            + Arrays.toString(abs_end));
                }
            }

        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a BluetoothActivity, or the cast throws. This method sets messageQueue,
        // which lets query_lockouts start sending.
        bluetoothActivity = (BluetoothActivity) getActivity();
        messageQueue = bluetoothActivity.getAsyncMessageQueue();
        // Each reply prefix has its own recipient: the remaining-lock query goes to l_recipient,
        // the absolute lock command to L_recipient and the estimate read to estimates_recipient.
        messageQueue.registerRecipient(get_longer_lock_id_prefix, l_recipient,
                TournamentLockFragment.class.getSimpleName());
        messageQueue.registerRecipient(set_abs_lock_id_prefix, L_recipient,
                TournamentLockFragment.class.getSimpleName());
        messageQueue.registerRecipient(lock_estimates_id_prefix,
                        estimates_recipient, TournamentLockFragment.class.getSimpleName());
        // Created here because onStart activates it, and onStart runs after onActivityCreated.
        tempKeyController = new TLTempKeyController();
    }

    private void update_buttons_based_on_picker_state() {
        int minutes = getPickerMinutes();
        // This runs only on picker changes, so the initial enabled state comes from the layout.
        set_absolute_lock_time_button.setEnabled(minutes <= MAX_ABS_LOCK_SECONDS / 60);
        // 4320 minutes is exactly 72 hours, so 72:00 keeps both code buttons enabled and 72:01
        // disables them; the absolute button stays enabled up to 3:00.
        set_code_lock_base_time_button.setEnabled(minutes <= MAX_CODE_LOCK_SECONDS / 60);
        set_code_lock_max_time_button.setEnabled(minutes <= MAX_CODE_LOCK_SECONDS / 60);
    }

    private int getPickerMinutes() {
        return (hours_picker.getValue() * 60) + minutes_picker.getValue();
    }

    // On success, re-query the lock state so the display reflects the new lock.
    private ImprovedMessageRecipient L_recipient = new ImprovedMessageRecipient() {
        @Override
        public void receiveMessage(byte[] message, String id_prefix) {
            assert(id_prefix == set_abs_lock_id_prefix);
            Log.v(TAG, "in L recipient");
            // A reported error stops here with a log; the lock display is refreshed only after a
            // successful set.
            String error = WAProtocol.checkForError(message);
            if (error != null) {
                Log.e(TAG, "Failed to increment lock: " + error);
            } else {
                Log.i(TAG, "Incremented lock!");
                query_lockouts();
            }
        }
    };

    private ImprovedMessageRecipient l_recipient = new ImprovedMessageRecipient() {
        @Override
        public void receiveMessage(byte[] response, String id_prefix) {
            assert(id_prefix == get_longer_lock_id_prefix);
            // The error check runs before parsing, so an error reply leaves both the display and
            // the polling interval as they were.
            String error = WAProtocol.checkForError(response);
            Log.v(TAG, "in l recipient");
            if (error != null) {
                Log.e(TAG, "Error received for lock check: " + error);
            } else {
                // Skips byte 0 and reads the rest as hex. For example, a payload of "1C20" gives
                // 7200 seconds, which shows as "120 minutes remaining on lock." and sets
                // one-minute polling.
                String seconds_hex = new String(Arrays.copyOfRange(response, 1,
                        response.length));
                try {
                    // Text that is not hex, or is too large for an int, throws
                    // NumberFormatException; that is logged and leaves the text and the interval
                    // unchanged.
                    seconds_remaining = Integer.parseInt(seconds_hex, 16);
                    Log.i(TAG, seconds_remaining + " seconds remaining on lock.");

                    // Above two minutes the text is in whole minutes, so 150 seconds shows as 2,
                    // and polling runs every minute. From 1 to 120 seconds the text shows seconds
                    // and polling runs every 6 seconds. Zero or less goes back to ten minutes.
                    if (seconds_remaining > 120) {
                        lock_time_string = String.valueOf(seconds_remaining / 60) +
                                " minutes remaining on lock.";
                        lock_time_remaining.setText(lock_time_string);
                        sleep_ms = ACTIVE_SLEEP_MS;
                        lock_query_thread.interrupt();
                    } else if (seconds_remaining > 0) {
                        lock_time_string = String.valueOf(seconds_remaining) +
                                " seconds remaining on lock.";
                        lock_time_remaining.setText(lock_time_string);
                        sleep_ms = SHORT_SLEEP_MS;
                        lock_query_thread.interrupt();
                    } else {
                        lock_time_string = "No tournament lock is active.";
                        lock_time_remaining.setText(lock_time_string);
                        sleep_ms = DEFAULT_SLEEP_MS;
                        lock_query_thread.interrupt();
                    }
                } catch (NumberFormatException nfex) {
                    Log.e(TAG, "Couldn't parse output from l cmd! ", nfex);
                }
            }

        }
    };


    @Override
    public void onStart() {
        super.onStart();
        BluetoothActivity bluetoothActivity = (BluetoothActivity) getActivity();
        bluetoothActivity.getQueryableStateManager().registerQueryableState(queryableStateHolder);
        // The temporary setup key field and button are handed to tempKeyController while the
        // fragment is started and deactivated again in onStop.
        tempKeyController.activateController(onetime_setup_key_et, set_code_lock_temp_setup_code_button,
                bluetoothActivity, bluetoothActivity.getAsyncMessageQueue());
    }

    @Override
    public void onStop() {
        super.onStop();
        ((BluetoothActivity) getActivity()).getQueryableStateManager().unregisterQueryableState(queryableStateHolder);
        tempKeyController.deactivateController();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "Killing lockout query thread.");
        kill_query_thread = true;
        // The flag is set before the interrupt, so the woken thread sees it at the loop test and
        // exits instead of sleeping again.
        lock_query_thread.interrupt();
    }

    private void query_lockouts() {
        // Null until onActivityCreated, so calls from the thread or the state manager before then
        // send nothing.
        if (messageQueue != null) {
            Log.d(TAG, "Sending lockout query messages...");
            // The two queries go out back to back under different id prefixes, and their replies
            // are handled independently of each other.
            messageQueue.sendMessage(WAProtocol.generateCmdMessage(WAProtocol.GET_LONGER_LOCK, new byte[0]),
                    get_longer_lock_id_prefix, messageUnsentHandler);
            messageQueue.sendMessage(WAProtocol.generateGetHexBytesMsg(EE_LOC.ABS_LOCK_END_4, 12),
                    lock_estimates_id_prefix, messageUnsentHandler);
        }
    }

    private void set_absolute_lockout_length(int minutes) {
        // Only 1 to 299 minutes is sent, converted to seconds as a U32; for example, 90 minutes
        // goes out as 5400. Zero, or 300 and above, is only logged and nothing is sent.
        if (minutes < 300 && minutes > 0) {
            byte[] seconds_bytes = WAProtocol.U32HexbytesFromLong(minutes * 60);
            byte[] set_abs_lockout = WAProtocol.generateCmdMessage(WAProtocol.SET_ABS_LOCK, seconds_bytes);
            messageQueue.sendMessage(set_abs_lockout, set_abs_lock_id_prefix, messageUnsentHandler);
        } else {
            Log.e(TAG, "Invalid number of minutes: " + minutes);
        }
    }

    // Sets the base code lock time, raising the max time if it is below the new base.
    private void prepare_code_lock_time(int minutes) {
        // Zero minutes does nothing, with no message and no log.
        if (minutes > 0) {
            try {
                // Both values are stored in seconds. For example, 120 minutes sets the base to
                // 7200, and a max of 3600 is raised to 7200 to match.
                bluetoothActivity.getCodeLockBaseSecondsAttribute().setUInt(minutes * 60);

                if (bluetoothActivity.getCodeLockMaxSecondsAttribute().getUInt() < (minutes * 60)) {
                    bluetoothActivity.getCodeLockMaxSecondsAttribute().setUInt(minutes * 60);
                }
            } catch (UnknownStateException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    private void prepare_code_lock_max_time(int minutes) {
        // Writes only the max; unlike prepare_code_lock_time it does not compare against the base,
        // so a max below the current base is written as given.
        if (minutes > 0) {
            try {
                bluetoothActivity.getCodeLockMaxSecondsAttribute().setUInt(minutes * 60);
            } catch (UnknownStateException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }
}
