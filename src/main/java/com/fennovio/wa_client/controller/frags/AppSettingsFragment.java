/*
 * Settings screen that lets the user overwrite the stored passkey for the currently selected
 * device and toggle the manual performance-control preference. onCreateView builds the view and
 * pulls the device and passkey helpers from the hosting BluetoothActivity, so the fragment must
 * sit in that activity. Each onStart loads the checkbox state from the activity. A click on the
 * checkbox writes its state to the activity's shared preferences, and the activity is then asked
 * to apply the setting again.
 */
package com.fennovio.wa_client.controller.frags;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fennovio.wa_client.BluetoothActivity;
import com.fennovio.wa_client.CurrentDeviceAccessor;
import com.fennovio.wa_client.PasskeyEditor;
import com.fennovio.wa_client.R;

public class AppSettingsFragment extends Fragment {
    private static final String TAG=AppSettingsFragment.class.getSimpleName();
    /**
     * Preference key under which the checkbox's boolean is committed.
     */
    public static final String use_manual_select_frag_pref="use_manual_selector_performance_fragment";

    private BluetoothActivity bluetoothActivity;
    private CurrentDeviceAccessor deviceAccessor;
    private PasskeyEditor passkeyEditor;
    private EditText correctPasskeyEditText;
    private Button correctPasskeyButton;
    private CheckBox use_manual_select_perf_controls_cb;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws ClassCastException if the host activity is not a BluetoothActivity.
        bluetoothActivity=(BluetoothActivity)getActivity();
        deviceAccessor=bluetoothActivity.getDeviceManager();
        passkeyEditor=bluetoothActivity.getPasskeyManager();
        assert(deviceAccessor!=null);
        assert (passkeyEditor!=null);

        View v=inflater.inflate(R.layout.app_settings,container,false);
        correctPasskeyEditText=(EditText)v.findViewById(R.id.correct_passkey_edittext);
        correctPasskeyButton=(Button)v.findViewById(R.id.correct_passkey_button);
        use_manual_select_perf_controls_cb=(CheckBox)v.findViewById(R.id.use_manual_perf_fragment_checkbox);


        correctPasskeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String correct_passkey=correctPasskeyEditText.getText().toString().trim();
                String device_id=deviceAccessor.getCurrentDeviceAddress();
                // A missing current device is only logged; the passkey is still stored with a null
                // device id.
                if (device_id==null){
                    Log.e(TAG,"Setting passkey for a null current device.");
                }
                passkeyEditor.setPasskeyForDevice(device_id,correct_passkey);
                correctPasskeyEditText.setText("");
                Log.i(TAG,"Corrected passkey");
                correctPasskeyEditText.setText("");
                // The success hint stays for 3000 ms; the Handler is created on the UI thread
                // inside onClick, so the reset runs there too.
                correctPasskeyEditText.setHint("success!");
                new Handler().postDelayed(new Runnable(){
                    @Override
                    public void run() {
                        correctPasskeyEditText.setHint("current FCU passkey");
                    }
                }, 3000);
            }
        });

        use_manual_select_perf_controls_cb.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor= bluetoothActivity.accessSharedPreferences().edit();
                editor.putBoolean(use_manual_select_frag_pref,use_manual_select_perf_controls_cb.isChecked());
                // commit writes synchronously, so the preference is stored before
                // requestCorrectFragments runs.
                editor.commit();
                requestCorrectFragments();
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Syncs the checkbox with the activity's current value each time the fragment starts, then
        // re-applies that value.
        setChecked();
        requestCorrectFragments();
    }

    private void setChecked(){
        use_manual_select_perf_controls_cb.setChecked(bluetoothActivity.useFourWayManualDBRFragment());
    }

    private void requestCorrectFragments(){
        // Reads the activity's current value and passes it straight to the one-argument overload,
        // so the activity acts on whatever it now reports.
        bluetoothActivity.useFourWayManualDBRFragment(bluetoothActivity.useFourWayManualDBRFragment());
    }



}
