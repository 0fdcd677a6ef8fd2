/*
 * Shows three slide pickers for valve dwell, burst count and rate of fire, plus a lockdown button,
 * each tied to an attribute or action of the host BluetoothActivity. onCreateView sets up the
 * pickers' labels and ranges, leaves every control disabled, and makes a long press on each
 * picker's text ask for that attribute's state. onStart fetches the burst and rate attributes and
 * builds one SlidePickerUIntAttributeController per picker, and onStop tears them down. A
 * connection-state listener enables all four controls only in SERVICES_AVAILABLE;
 * setupAttributesControllers adds it and onDestroyView removes it.
 */
package com.fennovio.wa_client.controller.frags;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fennovio.wa_client.BluetoothActivity;
import com.fennovio.wa_client.R;
import com.fennovio.wa_client.controller.QueryableStateManager;
import com.fennovio.wa_client.controller.SlidePickerUIntAttributeController;
import com.fennovio.wa_client.fcu.bluetooth.RBLService;
import com.fennovio.wa_client.fcu.model.Cmd_UInt16_Attribute;
import com.fennovio.wa_client.fcu.model.Cmd_UInt8_Attribute;
import com.fennovio.wa_client.fcu.model.ImprovedAsyncMessageQueue;
import com.fennovio.wa_client.fcu.model.UIntAttribute;
import com.fennovio.wa_client.fcu.model.WAProtocol;
import com.fennovio.wa_client.view.SlaveSeekBarToTextView;
import com.fennovio.wa_client.view.SlidePicker;

public class DwellBurstRateFragment extends Fragment {
    private static final String TAG = DwellBurstRateFragment.class.getSimpleName();
    SlidePicker dwell_picker;
    SlaveSeekBarToTextView dwell_slave;
    SlidePickerUIntAttributeController dwell_controller;

    SlidePicker burst_picker;
    SlaveSeekBarToTextView burst_slave;
    SlidePickerUIntAttributeController burst_controller;
    /**
     * Assigned in onStart rather than onCreateView; the burst long-press handler and
     * setupAttributesControllers read it from here.
     */
    Cmd_UInt16_Attribute burst_attr;

    SlidePicker rate_picker;
    SlaveSeekBarToTextView rate_slave;
    SlidePickerUIntAttributeController rate_controller;
    Cmd_UInt8_Attribute rate_attr;

    Button lockdown_button;
    View.OnClickListener lockdown_click_listener;

    /**
     * The host activity, cast once when the view is created; every attribute, queue and connection
     * lookup here goes through it.
     */
    BluetoothActivity bA;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        Log.w(TAG, "Creating view for DwellBurstRate fragment");
        View main_view = inflater.inflate(R.layout.dwell_burst_rof,
                container, false);

        bA = ((BluetoothActivity) getActivity());

        dwell_picker =
                (SlidePicker) main_view.findViewById(R.id.dwell_picker);
        // Disabled until stateListener sees SERVICES_AVAILABLE.
        dwell_picker.setEnabled(false);
        dwell_picker.setLabel("Valve Dwell");
        dwell_picker.setMinLabel("3500");
        dwell_picker.setMaxLabel("12000");
        // The seek bar range matches the 3500 and 12000 end labels set just above.
        dwell_picker.getSeekBarWrapper().setRange(3500, 12000);
        dwell_slave = new SlaveSeekBarToTextView(dwell_picker.getTextView(),
                dwell_picker.getSeekBarWrapper());

        burst_picker =
                (SlidePicker) main_view.findViewById(R.id.burst_picker);
        burst_picker.setEnabled(false);
        burst_picker.setLabel("Burst Count");
        burst_picker.setMinLabel("semi");
        burst_picker.setMaxLabel("full auto");
        // Positions 1 to 21; the map below shows 21 as "auto" and 1 as "semi", which matches the
        // end labels.
        burst_picker.getSeekBarWrapper().setRange(1, 21);
        burst_slave = new SlaveSeekBarToTextView(burst_picker.getTextView(),
                burst_picker.getSeekBarWrapper(), new SlaveSeekBarToTextView.SeekBarToTextViewMap() {
            private static final int full_auto = 65535, semi = 1;

            // Text to seek-bar position: "auto" gives 65535, "semi" gives 1 and "safe" gives 0.
            // Any other text is parsed as a decimal, so non-numeric text throws
            // NumberFormatException.
            @Override
            public int mapStringToPosition(String str) {
                if ("auto".equals(str))
                    return full_auto;
                else if ("semi".equals(str))
                    return semi;
                else if ("safe".equals(str))
                    return 0;
                else
                    return Integer.parseInt(str);
            }

            @Override
            public String mapPositionToString(int position) {
                if (position == 21) // full auto
                    return "auto";
                else if (position == 1) // semi
                    return "semi";
                else if (position == 0) // safe
                    return "safe";
                else
                    return String.valueOf(position);
            }
        });

        rate_picker = (SlidePicker) main_view.findViewById(R.id.rof_picker);
        rate_picker.setEnabled(false);
        rate_picker.setLabel("Rate of Fire");
        rate_picker.setMinLabel("1");
        rate_picker.setMaxLabel("50");
        rate_picker.getSeekBarWrapper().setRange(1, 50);
        rate_slave = new SlaveSeekBarToTextView(rate_picker.getTextView(),
                rate_picker.getSeekBarWrapper());

        lockdown_button =
                (Button) main_view.findViewById(R.id.lockdown_button);
        // Kept disabled until the connection reaches SERVICES_AVAILABLE, like the pickers.
        lockdown_button.setEnabled(false);

        dwell_picker.getTextView().setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Dwell's attribute is looked up again through bA.attrs() on every press,
                        // while burst and rate use the fields set in onStart. Returning true
                        // consumes the long press.
                        bA.attrs().getAttribute(WAProtocol.GET_DWELL).requestStateQuery();
                        return true;
                    }
                }
        );

        burst_picker.getTextView().setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        burst_attr.requestStateQuery();
                        return true;
                    }
                }
        );

        rate_picker.getTextView().setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        rate_attr.requestStateQuery();
                        return true;
                    }
                }
        );

        return main_view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The casts require attrs() to return these concrete attribute types for GET_BURST and
        // GET_ROF; any other type throws ClassCastException here.
        this.burst_attr = (Cmd_UInt16_Attribute) bA.attrs().getAttribute(WAProtocol.GET_BURST);
        this.rate_attr = (Cmd_UInt8_Attribute) bA.attrs().getAttribute(WAProtocol.GET_ROF);
        setupAttributesControllers();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.w(TAG, "Tearing down attribute controllers");
        // Each controller is torn down and then nulled, so the next onStart builds new ones
        // through setupAttributesControllers.
        dwell_controller.tearDown();
        burst_controller.tearDown();
        rate_controller.tearDown();

        dwell_controller = null;
        burst_controller = null;
        rate_controller = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.w(TAG, "Destroying DBR fragment view");
        // Only place the listener is removed; addListener runs on every onStart through
        // setupAttributesControllers.
        bA.getRblServiceConnectionManager().stateMgr.removeListener(stateListener);
    }

    private void setupAttributesControllers() {
        ImprovedAsyncMessageQueue asyncMessageQueue =
                bA.getAsyncMessageQueue();
        QueryableStateManager qsm = bA.getQueryableStateManager();
        UIntAttribute dwell_attr =
                bA.attrs().getUIntAttribute(WAProtocol.GET_DWELL);

        // The listener is called right after registering, with the current state, so the controls
        // match the connection now instead of waiting for the next change. DISCONNECTED is only
        // the old-state argument, which the listener ignores.
        bA.getRblServiceConnectionManager().stateMgr.addListener(stateListener);
        stateListener.onRBLStateChanged(RBLService.State.DISCONNECTED,
                bA.getRblServiceConnectionManager().getState());
        Log.v(TAG, "The dwell attr has code " + dwell_attr.hashCode() + ", the burst attr has " +
                "code " + burst_attr.hashCode() + ", the rate attr has code " +
                rate_attr.hashCode());

        dwell_controller = new SlidePickerUIntAttributeController(dwell_picker,
                dwell_slave, dwell_attr);
        // Dwell moves in steps of 100 in both directions within its 3500 to 12000 range.
        dwell_controller.setDecrement(100);
        dwell_controller.setIncrement(100);

        // The attribute is given the activity's async message queue before its controller is
        // built.
        burst_attr.setMessageQueue(asyncMessageQueue);
        burst_controller =
                new SlidePickerUIntAttributeController(burst_picker,
                        burst_slave, burst_attr, new SlidePickerUIntAttributeController.UIntAttrToStringMap() {
                    private static final long full_auto = 65535L, semi = 1L;

                    @Override
                    public long mapStringToUInt(String str) {
                        Log.v(TAG, "mapping burst string to int :" + str);
                        if ("auto".equals(str))
                            return full_auto;
                        else if ("semi".equals(str))
                            return semi;
                        else
                            return Long.parseLong(str, 10);
                    }

                    @Override
                    public String mapUIntToString(long uint) {
                        Log.v(TAG, "mapping int to burst string");
                        if (uint == full_auto)
                            return "auto";
                        else if (uint == semi)
                            return "semi";
                        else if (uint == 0)
                            return "safe";
                        else
                            return Long.toString(uint, 10);
                    }
                }
                );
        // Burst and rate are each registered with the activity's QueryableStateManager after their
        // controller is built.
        qsm.registerQueryableState(burst_attr);
        Log.w(TAG, "Position of burst_picker = " + burst_picker.getSeekBarWrapper().getPosition());

        rate_attr.setMessageQueue(asyncMessageQueue);
        rate_controller = new SlidePickerUIntAttributeController(rate_picker, rate_slave, rate_attr);
        qsm.registerQueryableState(rate_attr);
        Log.w(TAG, "Later Position of burst_picker = " + burst_picker.getSeekBarWrapper().getPosition());


        // A new listener is set up on every setup; it casts getActivity() at click time instead of
        // using bA.
        lockdown_click_listener = new View.OnClickListener() {
            public void onClick(View v) {
                ((BluetoothActivity) getActivity()).lockdownBluetooth();
            }
        };
        lockdown_button.setOnClickListener(lockdown_click_listener);

        Log.d(TAG, "Done setting up Attributes controllers");
    }

    private RBLService.RBLStateListener stateListener = new RBLService.RBLStateListener() {
        @Override
        public void onRBLStateChanged(RBLService.State oldState, RBLService.State newState) {
            Log.i(TAG, "processing onRBLStateChanged");
            // Only SERVICES_AVAILABLE enables the controls; every other state, for example
            // DISCONNECTED, disables all four together.
            if (newState == RBLService.State.SERVICES_AVAILABLE) {
                lockdown_button.setEnabled(true);
                burst_picker.setEnabled(true);
                dwell_picker.setEnabled(true);
                rate_picker.setEnabled(true);
            } else {
                lockdown_button.setEnabled(false);
                burst_picker.setEnabled(false);
                dwell_picker.setEnabled(false);
                rate_picker.setEnabled(false);
            }
        }
    };
}
