/*
 * Runs the app's one screen for a Bluetooth-connected FCU. It joins the BLE connection manager to
 * a byte parser, a message queue and a connect-time query manager, then builds a pager of settings
 * pages on top of them. Incoming bytes go from the connection manager's receiver into WAProtocol.
 * Parsed responses move to the UI thread, where error replies are toasted and every response is
 * handed to the queue. Each remote attribute must be bound to that queue, and most are also
 * registered with the query manager. Connection state changes redraw the status line and run the
 * per-device passkey setup, and the public getters hand out the shared objects.
 */
package com.fennovio.wa_client;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.fennovio.wa_client.controller.FlakyConnectionManager;
import com.fennovio.wa_client.controller.QueryableStateManager;
import com.fennovio.wa_client.controller.TextViewHexUIntAttributeController;
import com.fennovio.wa_client.controller.TextViewUIntAttributeController;
import com.fennovio.wa_client.controller.VectorFragmentPagerAdapter;
import com.fennovio.wa_client.controller.frags.AppSettingsFragment;
import com.fennovio.wa_client.controller.frags.CodeLockFragment;
import com.fennovio.wa_client.controller.frags.ConsoleFragment;
import com.fennovio.wa_client.controller.frags.DeviceChooserFragment;
import com.fennovio.wa_client.controller.frags.DwellBurstRateFragment;
import com.fennovio.wa_client.controller.frags.FourWayManualDBRFragment;
import com.fennovio.wa_client.controller.frags.ServerSettingsFragment;
import com.fennovio.wa_client.controller.frags.TournamentLockFragment;
import com.fennovio.wa_client.fcu.bluetooth.RBLService;
import com.fennovio.wa_client.fcu.bluetooth.RBLServiceConnectionManager;
import com.fennovio.wa_client.fcu.model.AttributeRepository;
import com.fennovio.wa_client.fcu.model.Cmd_UInt16_Attribute;
import com.fennovio.wa_client.fcu.model.Cmd_UInt32_Attribute;
import com.fennovio.wa_client.fcu.model.Cmd_UInt8_Attribute;
import com.fennovio.wa_client.fcu.model.EE_LOC;
import com.fennovio.wa_client.fcu.model.HB_String_Attribute;
import com.fennovio.wa_client.fcu.model.HB_UInt16_Attribute;
import com.fennovio.wa_client.fcu.model.HB_UInt32_Attribute;
import com.fennovio.wa_client.fcu.model.HB_UInt8_Attribute;
import com.fennovio.wa_client.fcu.model.ImprovedAsyncMessageQueue;
import com.fennovio.wa_client.fcu.model.ImprovedMessageRecipient;
import com.fennovio.wa_client.fcu.model.ReadableCommandAttribute;
import com.fennovio.wa_client.fcu.model.RemoteStateful;
import com.fennovio.wa_client.fcu.model.StringAttribute;
import com.fennovio.wa_client.fcu.model.UnknownStateException;
import com.fennovio.wa_client.fcu.model.WAProtocol;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;

/**
 * Acts as the screen and also as a listener of the connection manager's state; onCreate registers
 * it, and each change arrives in onRBLStateChanged.
 */
public class BluetoothActivity extends ActionBarActivity implements RBLService.RBLStateListener {

    private final static String TAG = BluetoothActivity.class.getSimpleName();

    /**
     * The passkey manager and the device manager are both built on this one private file. Passkeys
     * are stored under raw device addresses, so those entries sit beside the fixed
     * preferred-device entry.
     */
    public SharedPreferences accessSharedPreferences() {
        return getSharedPreferences("com.fennovio.wa_client", MODE_PRIVATE);
    }

    SharedPreferencesPasskeyEditor passkeyManager;
    SharedPreferencesDeviceManager deviceManager;
    RBLServiceConnectionManager rblServiceConnectionManager;
    FlakyConnectionManager flakyConnectionManager;
    /**
     * All three are built once in onCreate in dependency order: the queue wraps the connection
     * manager, and the query manager wraps the queue.
     */
    WAProtocol waProtocol; ImprovedAsyncMessageQueue asyncMessageQueue; QueryableStateManager queryableStateManager;


    ViewPager viewPager;
    VectorFragmentPagerAdapter fragmentAdapter;

        private DeviceChooserFragment deviceChooserFragment;
        private DwellBurstRateFragment dwellBurstRateFragment;
        private ServerSettingsFragment serverSettingsFragment;
            private Cmd_UInt16_Attribute dwell_attribute;
        private AppSettingsFragment appSettingsFragment;
            private HB_UInt8_Attribute num_selector_states_attribute;

        TextView shotcounter;
        TextView firmware_version;
        TextView voltage_tv;
        private Cmd_UInt16_Attribute  voltage_attr;
        private HB_UInt32_Attribute firmware_version_attr;

        TextView main_status;
        private CodeLockFragment codeLockFragment;
            private HB_UInt32_Attribute code_lock_base_seconds_attr;
            private HB_UInt32_Attribute code_lock_max_seconds_attr;
        private TournamentLockFragment tournamentLockFragment;
            private Cmd_UInt32_Attribute lock_length_attribute;
        private ConsoleFragment consoleFragment;

        private FourWayManualDBRFragment fourWayManualDBRFragment;


    /**
     * Only page selection does anything. It retitles the screen from the adapter, falling back to
     * a fixed name when a page has no title, and it hides the soft keyboard so the keyboard does
     * not stay open from a text field on the previous page.
     */
    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
            // nothing
        }

        @Override
        public void onPageSelected(int position) {

            CharSequence s = fragmentAdapter.getPageTitle(position);
            if(s!=null)
                setTitle(s);
            else
                setTitle("Wolverine Airsoft");

            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);

            // getCurrentFocus is null when no view has focus, and then there is no window token to
            // hide the keyboard from.
            View v = getCurrentFocus();
            if(v != null)
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

    };

    /**
     * Draws a random non-negative integer below 2^130 from SecureRandom and writes it in base 32.
     * Since 2^130 equals 32^26, the result has at most 26 characters, taken from 0-9 and a-v.
     * onRBLStateChanged keeps the first 8 of them as a new passkey.
     */
    public final class SessionIdentifierGenerator {
        private SecureRandom random = new SecureRandom();

        public String nextSessionId() {
            return new BigInteger(130, random).toString(32);
        }
    }

    private SessionIdentifierGenerator sessionIdentifierGenerator = new SessionIdentifierGenerator();

    /**
     * Stays null until the name attribute first reports a value; while it is null, setMainStatus
     * shows the state without a name prefix.
     */
    private String device_name = null;

    private HB_String_Attribute device_name_attr;

    /**
     * Serves as a lookup for other code through attrs(). Command attributes are keyed by their GET
     * code and HB attributes by their attribute name.
     */
    private AttributeRepository attributeRepository = new AttributeRepository();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);

        // The attributes are created before the queue exists. Each one is bound to the queue only
        // after the queue is built further down.
        dwell_attribute = new Cmd_UInt16_Attribute(WAProtocol.GET_DWELL, WAProtocol.SET_DWELL);
        attributeRepository.putAttribute(WAProtocol.GET_DWELL, dwell_attribute);

        num_selector_states_attribute = new HB_UInt8_Attribute(EE_LOC.PS_NUM_STATES);
        attributeRepository.putAttribute(num_selector_states_attribute.getAttributeName(), num_selector_states_attribute);

        final Cmd_UInt16_Attribute burst_attribute = new Cmd_UInt16_Attribute(WAProtocol.GET_BURST, WAProtocol.SET_BURST);
        attributeRepository.putAttribute(WAProtocol.GET_BURST, burst_attribute);

        final Cmd_UInt8_Attribute rof_attribute = new Cmd_UInt8_Attribute(WAProtocol.GET_ROF, WAProtocol.SET_ROF);
        attributeRepository.putAttribute(WAProtocol.GET_ROF, rof_attribute);

        // Both managers read and write the same preferences file from accessSharedPreferences.
        SharedPreferences prefs = accessSharedPreferences();
        passkeyManager  = new SharedPreferencesPasskeyEditor(prefs);
        deviceManager = new SharedPreferencesDeviceManager(prefs);

        // The order matters because each object takes the one built just before it: the connection
        // manager comes before the queue, and the queue comes before the query manager.
        rblServiceConnectionManager = new RBLServiceConnectionManager(this);
        waProtocol = new WAProtocol(null);
        asyncMessageQueue = new ImprovedAsyncMessageQueue(rblServiceConnectionManager);
        queryableStateManager = new QueryableStateManager(asyncMessageQueue);
        flakyConnectionManager = new FlakyConnectionManager(rblServiceConnectionManager, queryableStateManager, this);

        /* pair attributes with various components mandatory for their viability */
        dwell_attribute.setMessageQueue(asyncMessageQueue);
        num_selector_states_attribute.setMessageQueue(asyncMessageQueue);

        /* register any attributes queryable at connect-time */
        queryableStateManager.registerQueryableState(dwell_attribute);
        queryableStateManager.registerQueryableState(num_selector_states_attribute);

        /* recv bytes and possibly send them to the message queue */
        rblServiceConnectionManager.receiver = new RBLServiceConnectionManager.ByteArrayReceiver() {
            @Override
            public void receive(byte[] data) {
                Log.v(TAG,"Inserting bytes into WAProtocol.");
                // putBytes returns the responses parsed from this chunk. When the list is empty,
                // nothing is posted to the UI thread.
                final List<byte[]> arr = waProtocol.putBytes(data);
                if(arr.size() > 0) {
                    Log.i(TAG, "Sending responses to UI thread...");
                    // Toasts and queue delivery both run on the UI thread. arr is final so the
                    // Runnable can still read it after receive has returned.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // pop up error box
                            for(byte[] response : arr) {
                                // checkForError gives the text to show for an error reply and null
                                // otherwise. Error replies are still passed to the queue below,
                                // together with all the other responses.
                                String possible_error = WAProtocol.checkForError(response);
                                if(possible_error != null)
                                    Toast.makeText(BluetoothActivity.this, possible_error, Toast.LENGTH_SHORT).show();
                            }

                            Log.i(TAG,"Delivering " + arr.size() + " responses to message queue from UI thread.");
                            asyncMessageQueue.deliverIncomingMessages(arr);
                        }
                    });
                }
            }
        };

        // From here on, every connection state change calls onRBLStateChanged, including changes
        // that arrive before the pages are built.
        rblServiceConnectionManager.stateMgr.addListener(this);

        /* fragments */
        deviceChooserFragment = new DeviceChooserFragment();

        dwellBurstRateFragment = new DwellBurstRateFragment();

        serverSettingsFragment = new ServerSettingsFragment();

        appSettingsFragment = new AppSettingsFragment();

        tournamentLockFragment = new TournamentLockFragment();

        consoleFragment = new ConsoleFragment();

        codeLockFragment = new CodeLockFragment();

        fourWayManualDBRFragment = new FourWayManualDBRFragment();

        // Pages are added in order, so their indexes are Connection 0, Core Performance 1,
        // Tournament Lock 2, Console 3, FCU Settings 4, Code Lock 5 and App Settings 6.
        fragmentAdapter = new VectorFragmentPagerAdapter(this.getFragmentManager());
        fragmentAdapter.addFragment(
                deviceChooserFragment,
                "Connection");

        // Page 1 is one of two alternatives, chosen from the saved preference.
        // useFourWayManualDBRFragment(boolean) can later swap one for the other at runtime.
        if(!useFourWayManualDBRFragment())
            fragmentAdapter.addFragment(
                    dwellBurstRateFragment,
                    "Core Performance"
            );
        else
            fragmentAdapter.addFragment(fourWayManualDBRFragment,
                    "Core Performance (Manual)"
            );




        fragmentAdapter.addFragment(
                tournamentLockFragment,
                "Tournament Lock");

        fragmentAdapter.addFragment(
                consoleFragment,
                "Console");

        fragmentAdapter.addFragment(
                serverSettingsFragment,
                "FCU Settings");

        fragmentAdapter.addFragment(
                codeLockFragment,
                "Code Lock");

        fragmentAdapter.addFragment(
                appSettingsFragment,
                "App Settings");

        asyncMessageQueue.setConsoleListener(consoleFragment);

        viewPager = (ViewPager) findViewById(R.id.pager_main);
        viewPager.setAdapter(fragmentAdapter);
        // Keeps four pages alive on each side of the current one, so FCU Settings (page 4), whose
        // passkey controller stores the FCU's reply to a first connection's 'K', lives on every page.
        viewPager.setOffscreenPageLimit(4); // off-screen maximum # of oscp
        viewPager.addOnPageChangeListener(onPageChangeListener);
        // The screen opens on Core Performance at index 1 rather than on the connection page.
        // onStart moves to the connection page only when no device is saved.
        viewPager.setCurrentItem(1);

        main_status = (TextView) findViewById(R.id.main_status);

        // Holds the device name read from the FCU, sized by DEVICE_NAME_MAX_LEN.
        device_name_attr = new HB_String_Attribute(EE_LOC.DEVICE_NAME, EE_LOC.DEVICE_NAME_MAX_LEN);
        // When the name arrives, the status is redrawn. Only the status: the passkey handling in
        // onRBLStateChanged runs on real state changes, so a first connection sends one 'K'.
        device_name_attr.addStateChangeListener(new RemoteStateful.ChangeListener() {
            @Override
            public void stateChanged(RemoteStateful stateful) {
                // Only a string attribute updates the name, and the value is read back from
                // device_name_attr itself rather than from the argument.
                if(stateful instanceof StringAttribute) {
                    device_name = device_name_attr.getString();
                    setMainStatus(rblServiceConnectionManager.getState());
                }
            }
        });
        device_name_attr.setMessageQueue(asyncMessageQueue);

        queryableStateManager.registerQueryableState(device_name_attr);

        // The FCU Settings page receives this same attribute object, so it shares the listener
        // registered above.
        serverSettingsFragment.createDeviceNameController(device_name_attr);

        shotcounter = (TextView) findViewById(R.id.navi_shot_counter);
        // Built with a GET code only, whereas dwell is built with both a GET code and a SET code.
        final ReadableCommandAttribute shotctrattr = new Cmd_UInt32_Attribute(WAProtocol.GET_SHOTCOUNTER);
        // The controller is attached as a change listener, so the shot counter view follows the
        // attribute's value.
        TextViewUIntAttributeController controller = new TextViewUIntAttributeController(shotcounter, "shots: ");
        shotctrattr.addStateChangeListener(controller);
        shotctrattr.setMessageQueue(asyncMessageQueue);

        queryableStateManager.registerQueryableState(shotctrattr);

        firmware_version = (TextView) findViewById(R.id.navi_firmware_version);
        // setMainStatus copies whatever text this view shows into the application's fcu_version
        // each time the status is redrawn.
        firmware_version_attr = new HB_UInt32_Attribute(EE_LOC.FIRMWARE_VERSION);
        TextViewHexUIntAttributeController firmware_v_controller = new TextViewHexUIntAttributeController(firmware_version);
        firmware_version_attr.addStateChangeListener(firmware_v_controller);
        firmware_version_attr.setMessageQueue(asyncMessageQueue);

        queryableStateManager.registerQueryableState(firmware_version_attr);

        voltage_tv = (TextView) findViewById(R.id.navi_voltage);
        voltage_attr = new Cmd_UInt16_Attribute(WAProtocol.GET_VOLTAGE);
        TextViewUIntAttributeController voltageAttributeController = new TextViewUIntAttributeController(voltage_tv);
        voltage_attr.addStateChangeListener(voltageAttributeController);
        voltage_attr.setMessageQueue(asyncMessageQueue);

        queryableStateManager.registerQueryableState(voltage_attr);

        // The code lock base and maximum seconds are not shown on this screen. They are queried on
        // connect and handed out through the getters.
        code_lock_base_seconds_attr = new HB_UInt32_Attribute(EE_LOC.CODE_LOCK_BASE_4);
        code_lock_base_seconds_attr.setMessageQueue(asyncMessageQueue);
        queryableStateManager.registerQueryableState(code_lock_base_seconds_attr);

        code_lock_max_seconds_attr = new HB_UInt32_Attribute(EE_LOC.CODE_LOCK_MAX_4);
        code_lock_max_seconds_attr.setMessageQueue(asyncMessageQueue);
        queryableStateManager.registerQueryableState(code_lock_max_seconds_attr);

        // Reads with GET_LONGER_LOCK and writes with SET_ABS_LOCK. setMainStatus treats any value
        // above 0 as locked.
        lock_length_attribute = new Cmd_UInt32_Attribute(WAProtocol.GET_LONGER_LOCK, WAProtocol.SET_ABS_LOCK);
        lock_length_attribute.setMessageQueue(asyncMessageQueue);
        queryableStateManager.registerQueryableState(lock_length_attribute);

        // Every change to the lock length redraws the status, which adds or removes the LOCKED
        // mark.
        lock_length_attribute.addStateChangeListener(new RemoteStateful.ChangeListener() {
            @Override
            public void stateChanged(RemoteStateful stateful) {
                setMainStatus(rblServiceConnectionManager.getState());
            }
        });

        // All four code-lock commands share one recipient, so any of their replies can lead to a
        // fresh read of the lock length.
        asyncMessageQueue.registerRecipient(WAProtocol.START_CODE_LOCK, changed_lock_recipient, TAG);
        asyncMessageQueue.registerRecipient(WAProtocol.UNLOCK_CODE_LOCK, changed_lock_recipient, TAG);
        asyncMessageQueue.registerRecipient(WAProtocol.CODE_EXTEND_CODE_LOCK, changed_lock_recipient, TAG);
        asyncMessageQueue.registerRecipient(WAProtocol.PASSKEY_EXTEND_CODE_LOCK, changed_lock_recipient, TAG);

        // The Bluetooth timeout is queried on connect and is also kept in the repository under its
        // attribute name.
        final HB_UInt16_Attribute bluetoothTimeoutAttribute = new HB_UInt16_Attribute(EE_LOC.BLUETOOTH_TIMEOUT_SECONDS);
        bluetoothTimeoutAttribute.setMessageQueue(asyncMessageQueue);
        queryableStateManager.registerQueryableState(bluetoothTimeoutAttribute);
        attributeRepository.putAttribute(bluetoothTimeoutAttribute.getAttributeName(), bluetoothTimeoutAttribute);
    }

    /**
     * An error reply is ignored, and the last known lock length stays in place. A successful reply
     * only requests a query; the status is redrawn later, when the reply changes the attribute and
     * its listener fires.
     */
    private ImprovedMessageRecipient changed_lock_recipient = new ImprovedMessageRecipient() {
        @Override
        public void receiveMessage(byte[] message, String id_prefix) {
            if (WAProtocol.checkForError(message) == null) {
                lock_length_attribute.requestStateQuery();
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#0000bb")));
        }

        Log.w(TAG, "onStart - Activating service");
        // The service is activated before connect is called below.
        rblServiceConnectionManager.activateOnResume();

        Log.i(TAG,"onStart in BluetoothActivity");
        // With no saved device, the pager jumps to the connection page, but connect is still
        // called with the null address.
        if(deviceManager.getCurrentDeviceAddress()==null) {
            viewPager.setCurrentItem(fragmentAdapter.getFragmentIndex(deviceChooserFragment));
        }
        rblServiceConnectionManager.connect(deviceManager.getCurrentDeviceAddress());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.w(TAG, "onStop - Deactivating service");
        // Pairs with activateOnResume in onStart.
        rblServiceConnectionManager.deactivateOnPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The activity made this queue, so its send thread ends with it.
        asyncMessageQueue.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onRBLStateChanged(RBLService.State oldState, final RBLService.State newState) {
        // The status line is redrawn on every state change, before any passkey work.
        setMainStatus(newState);

        // On CONNECTED, the passkey stored for the current device becomes the protocol's global
        // passkey; this is null when none is saved. On SERVICES_AVAILABLE, a device with no saved
        // passkey gets a new one.
        if(newState == RBLService.State.CONNECTED) {
            // automatically set up passkey
            WAProtocol.static_passkey = passkeyManager.getPasskeyForDevice(deviceManager.getCurrentDeviceAddress());
        } else if(newState == RBLService.State.SERVICES_AVAILABLE) {
            String passkey = passkeyManager.getPasskeyForDevice(deviceManager.getCurrentDeviceAddress());
            if(passkey == null) {
                // create new passkey
                byte[] random_passkey_bytes = sessionIdentifierGenerator.nextSessionId().substring(0, 8).getBytes();
                // The command is sent with a null recipient. This method neither saves the new key
                // nor puts it into static_passkey.
                asyncMessageQueue.sendMessage(WAProtocol.generateCmdMessage(WAProtocol.SET_PASSKEY, random_passkey_bytes), WAProtocol.SET_PASSKEY, null);
            }
        }

    }

    /**
     * Builds the text from an optional name prefix, the state's string and a lock mark. For
     * example, with name "alpha", state SERVICES_AVAILABLE and lock length 30, the text is "alpha
     * is " plus the state text plus " and LOCKED", drawn in red. With lock length 0 in the same
     * state, the mark is dropped and the text turns green.
     */
    private void setMainStatus(RBLService.State newState) {
        Log.v(TAG, "setting main status to " + newState.toString());

        String status = "";
        if(device_name != null)
            status += device_name + " is ";

        status += newState.toString();

        // The value stays 0 when the lock length is unknown or cannot be read, so a failed read
        // shows as unlocked.
        long lock_length = 0;
        try {
            lock_length = lock_length_attribute.getUInt();
        } catch (UnsupportedEncodingException | UnknownStateException | NumberFormatException e) {
            ;
        }
        if(lock_length > 0 && newState.equals(RBLService.State.SERVICES_AVAILABLE)) {
            status += " and LOCKED";
        }
        main_status.setText(status);

        // Red means locked with services available, green means available and unlocked, and black
        // covers every other state.
        if(lock_length>0 && newState.equals(RBLService.State.SERVICES_AVAILABLE)) {
            main_status.setTextColor(Color.parseColor("#990000"));
        } else if (newState == RBLService.State.SERVICES_AVAILABLE) {
            main_status.setTextColor(Color.parseColor("#009900"));
        } else {
            main_status.setTextColor(Color.BLACK);
        }

        // fcu_version is a static on the application, so it is refreshed as a side effect of each
        // status redraw.
        if (!firmware_version.getText().equals("")) {
            WolverineBluetoothFCUApplication.fcu_version = firmware_version.getText().toString();
        }
    }


    public RBLServiceConnectionManager getRblServiceConnectionManager() {
        return rblServiceConnectionManager;
    }

    public ImprovedAsyncMessageQueue getAsyncMessageQueue() {
        return asyncMessageQueue;
    }

    public QueryableStateManager getQueryableStateManager() {
        return queryableStateManager;
    }

    public FlakyConnectionManager getFlakyConnectionManager() { return flakyConnectionManager;}

    public CurrentDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public PasskeyEditor getPasskeyManager() {
        return passkeyManager;
    }

    /**
     * An in-memory holder only. It is 0 until set, is lost with the activity, and this class never
     * reads it.
     */
    private long shared_temp_key = 0;
    public void shareTempSetupKey(long key) {
        shared_temp_key = key;
    }
    public long getSharedTempSetupKey() {
        return shared_temp_key;
    }

    public HB_UInt32_Attribute getCodeLockBaseSecondsAttribute() { return code_lock_base_seconds_attr; }
    public HB_UInt32_Attribute getCodeLockMaxSecondsAttribute() { return code_lock_max_seconds_attr; }

    public Cmd_UInt32_Attribute getLockLengthAttribute() { return lock_length_attribute; }

    public HB_String_Attribute getDeviceNameAttribute() {
        return device_name_attr;
    }

    /**
     * The flaky-connection manager is told to expect a disconnect before the command is sent, so
     * that note is in place before the command can take effect. The command carries an empty
     * payload and a null recipient.
     */
    public void lockdownBluetooth() {
        Log.w(TAG,"requesting bluetooth lockdown/powerdown from server!");
        flakyConnectionManager.expectDisconnect();
        asyncMessageQueue.sendMessage(WAProtocol.generateCmdMessage(WAProtocol.DEACTIVATE_BLUETOOTH, new byte[]{}), WAProtocol.DEACTIVATE_BLUETOOTH, null);
    }

    public HB_UInt8_Attribute getNumSelectorStatesAttribute() {
        return num_selector_states_attribute;
    }

    /**
     * Reads the App Settings choice, which is false when it has never been set, so the standard
     * page is the default.
     */
    public boolean useFourWayManualDBRFragment() {
        SharedPreferences prefs = accessSharedPreferences();
        return prefs.getBoolean(AppSettingsFragment.use_manual_select_frag_pref, false);
    }
    /**
     * Swaps page 1 at runtime. It does not write the preference, so the page that onCreate picks
     * depends only on what the preference already holds.
     */
    public void useFourWayManualDBRFragment(boolean use) {
        Log.i(TAG,"Using manual DBR fragment? "+use);
        if(use)
            fragmentAdapter.replaceFragment(dwellBurstRateFragment, fourWayManualDBRFragment, "Core Performance (Manual)");
        else
            fragmentAdapter.replaceFragment(fourWayManualDBRFragment, dwellBurstRateFragment, "Core Performance");
    }

    /**
     * Returns the repository filled in onCreate, holding dwell, burst, rate of fire, selector
     * states and Bluetooth timeout.
     */
    public AttributeRepository attrs() {
        return attributeRepository;
    }
}
