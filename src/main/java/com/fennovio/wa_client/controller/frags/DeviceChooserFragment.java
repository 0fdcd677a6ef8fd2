/*
 * Lets the user scan for Bluetooth LE devices, see them in a list and pick one to connect to. The
 * scan button starts a BLEScanner scan whose callback records each new device in devices_list and
 * then, on the UI thread, appends a name/address row to map_list, which backs the SimpleAdapter.
 * Tapping a row saves that address through the device manager and asks the host
 * BluetoothActivity's connection manager to connect to it. onStart rebuilds the rows from
 * devices_list. scanner is only created in onActivityCreated, so initiateScan logs an error
 * instead of scanning if it runs before then.
 */
package com.fennovio.wa_client.controller.frags;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.fennovio.wa_client.BluetoothActivity;
import com.fennovio.wa_client.CurrentDeviceManager;
import com.fennovio.wa_client.R;
import com.fennovio.wa_client.SharedPreferencesDeviceManager;
import com.fennovio.wa_client.fcu.bluetooth.BLEScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceChooserFragment extends Fragment implements AdapterView.OnItemClickListener {
    private static final String TAG = DeviceChooserFragment.class.getSimpleName();
    /**
     * Keys for each row map: addToListView writes with them, the adapter's from-array reads them,
     * and onItemClick looks up the address by DEVICE_ADDR.
     */
    private static String DEVICE_NAME = "name";
    private static String DEVICE_ADDR = "addr";
    private BLEScanner scanner;
    /**
     * Set by initiateScan and compared against each newly found device in onLeScan; a null value
     * never matches because String.equals(null) is false.
     */
    private String desired_device_address = null;
    private List<BluetoothDevice> devices_list = Collections.synchronizedList(new ArrayList<BluetoothDevice>());
    /**
     * The adapter holds this same list instance, so every change to it must be followed by
     * notifyDataSetChanged for the ListView to show it.
     */
    private List<Map<String, String>> map_list = new ArrayList<Map<String, String>>();
    private ListView listView;
    private SimpleAdapter list_adapter;
    private CurrentDeviceManager device_manager;
    private Button scan_button;
    /**
     * Cached in onActivityCreated; the scan callbacks skip posting UI work while it is still null.
     */
    private Activity activity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        scanner = new BLEScanner(activity);
        // The chosen device address is kept in this private preferences file through
        // SharedPreferencesDeviceManager, which onItemClick writes to.
        device_manager = new SharedPreferencesDeviceManager(getActivity().getSharedPreferences("com.fennovio.wa_client", Context.MODE_PRIVATE));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = inflater.inflate(R.layout.device_list, container, false);
        listView = (ListView) returnView.findViewById(R.id.device_listView);
        // Each row map fills R.id.deviceName from DEVICE_NAME and R.id.deviceAddr from DEVICE_ADDR
        // in the list_item layout.
        list_adapter = new SimpleAdapter(getActivity(),
                map_list,
                R.layout.list_item,
                new String[]{DEVICE_NAME, DEVICE_ADDR},
                new int[]{R.id.deviceName, R.id.deviceAddr});

        listView.setOnItemClickListener(this);
        listView.setAdapter(list_adapter);

        list_adapter.notifyDataSetChanged();
        scan_button = (Button) returnView.findViewById(R.id.scan_button);
        scan_button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A null desired address means no found device triggers the early
                        // interrupt in onLeScan.
                        initiateScan(null);
                    }
                }
        );

        Log.i(TAG, "Created DeviceChooserFragment");
        return returnView;
    }

    private void refreshViewFromDevicesList() {
        // Rows are cleared first so re-adding every device does not duplicate rows that are
        // already shown.
        map_list.clear();
        // The scan callback thread may add to devices_list meanwhile.
        synchronized (devices_list) {
            for (BluetoothDevice dev : devices_list) {
                addToListView(dev);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "onStart()");

        // Rebuilds the rows from devices_list each time the fragment starts.
        refreshViewFromDevicesList();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "onStop()");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // position indexes map_list directly because the adapter is built on that list; the cast
        // holds because addToListView only inserts HashMaps.
        HashMap<String, String> hashMap = (HashMap<String, String>) map_list.get(position);
        String selected_device_addr = hashMap.get(DEVICE_ADDR);

        // The address is saved before connecting, and the host activity must be a
        // BluetoothActivity or the cast below throws ClassCastException.
        device_manager.setCurrentDeviceAddress(selected_device_addr);
        ((BluetoothActivity) getActivity()).getRblServiceConnectionManager().connect(selected_device_addr);
    }

    //Callback when scan finds new device
    private BLEScanner.StartEndLeScanCallback mLeScanCallback =
            new BLEScanner.StartEndLeScanCallback() {
                @Override
                public void scanStarted() {
                    if (activity != null) {
                        Log.i(TAG, "Sending scanStarted to UI thread...");
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i(TAG, "On UI thread, disabling scan button");
                                        // The button stays disabled for the whole scan;
                                        // initiateScan also ignores calls while
                                        // scanner.isScanning() is true.
                                        scan_button.setEnabled(false);
                                        scan_button.setText("Scanning...");
                                    }
                                }
                        );
                    }
                }

                @Override
                public void scanEnded() {
                    if (activity != null) {
                        Log.i(TAG, "Sending scanEnded to UI thread...");
                        activity.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i(TAG, "On UI thread, enabling scan button.");
                                        scan_button.setEnabled(true);
                                        scan_button.setText("Scan for devices");
                                    }
                                }
                        );
                    }
                }

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (device != null) {
                        Log.i(TAG, "Found device " + device);
                        // BluetoothDevice equality compares hardware addresses, so a device
                        // reported many times during one scan is added only once.
                        if (devices_list.indexOf(device) == -1) {
                            devices_list.add(device);

                            // WARNING: THIS ALSO IS AWKWARD. CALLING A UI THREAD!
                            if (activity != null) {
                                Log.i(TAG, "sending onLeScan to UI thread..." + device);
                                // addToListView changes adapter data and must run on the UI
                                // thread, which is why the final device is captured in this
                                // Runnable.
                                activity.runOnUiThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                Log.i(TAG, "On UI thread, adding device " + String.valueOf(device));
                                                addToListView(device);
                                            }
                                        }
                                );
                            } else
                                Log.w(TAG, "Could not add device to view, because activity is null.");

                            // Sets the interrupt flag on the thread that delivered this callback
                            // once the desired address is found; with a null desired address this
                            // never happens.
                            if (device.getAddress().equals(desired_device_address)) {
                                Log.i(TAG, "interrupting scanner thread because we found our current device!");
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }
            };

    public void initiateScan(String desired_device_address) {
        Log.d(TAG, "Initiating scan");
        // The address is stored before the isScanning check, so a call made during a running scan
        // still changes the target that scan's callback checks.
        this.desired_device_address = desired_device_address;
        if (scanner != null) {
            // While a scan is running, repeated calls neither clear the list nor restart the scan.
            // Otherwise both lists are emptied and a new scan of duration 10000L begins.
            if (!scanner.isScanning()) {
                devices_list.clear();
                map_list.clear();
                list_adapter.notifyDataSetChanged();
                scanner.scan(10000L, mLeScanCallback);
            }
        } else {
            Log.e(TAG, "Scanner is null!");
        }
    }

    private void addToListView(BluetoothDevice device) {
        HashMap<String, String> name_address_map = new HashMap<String, String>();
        // getName() can be null for a device that reports no name, and it is stored as-is.
        name_address_map.put(DEVICE_NAME, device.getName());
        name_address_map.put(DEVICE_ADDR, device.getAddress());
        map_list.add(name_address_map);
        list_adapter.notifyDataSetChanged();
    }
}
