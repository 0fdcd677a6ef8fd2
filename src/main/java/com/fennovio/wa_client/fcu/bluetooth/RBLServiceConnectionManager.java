package com.fennovio.wa_client.fcu.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.Vector;

/**
 * Binds to the RBLService and forwards outgoing bytes to the connected bluetooth device.
 */
public class RBLServiceConnectionManager implements AsyncByteMessageServerOutput {
	
	private static final String TAG = RBLServiceConnectionManager.class.getSimpleName();
	private RBLService mBluetoothLeService = null;
	public RBLStateListenerMgr stateMgr = null;
	private String connect_to_device = null;
	
	private Context context = null;
	/**
	 * True from a successful bindService until its unbindService, whether or not the service has
	 * connected yet.
	 */
	private boolean bound = false;
	
	public RBLServiceConnectionManager(Activity ui_thread_activity) {
		stateMgr = new RBLStateListenerMgr(ui_thread_activity);
		context = ui_thread_activity;
	}
	
	/**
	 * Binds the RBL service.  Prior to this, the service cannot be interacted with.
	 * It must be paired with deactivateOnPause().
	 */
	public synchronized void activateOnResume() {
	    // Bind the Ble Service
	    Intent gattServiceIntent = new Intent(context, RBLService.class);
	    Log.d(TAG, "Binding RBLService to "+context);
	    bound = context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	/**
	 * Called when the associated activity is not in the foreground; unbinds the service.
	 */
	public synchronized void deactivateOnPause() {
		if (bound) {
			context.unbindService(mServiceConnection);
			bound = false;
		}
	}
	/**
	 * 	Once the object has been activated, this can be used to connect  
	 * to another bluetooth device. 
	 *  @param deviceAddress
	 * 	@return true if service is available, false otherwise.
	 */
	public synchronized boolean connect(String deviceAddress) {
		 // The address is stored even when the service is not bound yet, so onServiceConnected can
		 // connect to it once binding completes.
		 connect_to_device = deviceAddress;
		 if (mBluetoothLeService != null)
		 {
			mBluetoothLeService.setDeviceAddressAndConnect(deviceAddress);	
			return true;
		 }
		 return false;
	 }
	
	/**
	 * Activation and connection must both occur for a connection to be open with 
	 * the proper device.
	 * @return the device currently connected, or null if services are not available
	 */
	public synchronized String getConnectedAndAvailableDevice() {
		// The stored address is returned only while services are available; any other state gives
		// null even after connect() was called.
		if (getState() == RBLService.State.SERVICES_AVAILABLE) {
			return connect_to_device;
		}
		return null;
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
	   @Override
	   public void onServiceConnected(ComponentName componentName, IBinder service_binder) {
		   Log.w(TAG, "onServiceConnected: "+componentName);
		   // Locks on the manager, so setting the service and reconnecting cannot interleave with
		   // connect(), write() or getState().
		   synchronized (RBLServiceConnectionManager.this) {
			   mBluetoothLeService  = ((RBLService.LocalBinder) service_binder).getService(); 
			   Log.d(TAG, "New service hash id is "+mBluetoothLeService.hashCode());
			   // give the BT service a reference back to this manager
			   mBluetoothLeService.setRBLServiceConnectionManager(RBLServiceConnectionManager.this);
			   // Reported as a change from DISCONNECTED, because that is what getState() returned
			   // before the service was bound.
			   stateMgr.stateChanged(RBLService.State.DISCONNECTED, mBluetoothLeService.getState());
			   if (connect_to_device != null) {
				   mBluetoothLeService.setDeviceAddressAndConnect(connect_to_device);
			   }
		   }
	   }

	   @Override
	   public void onServiceDisconnected(ComponentName componentName) {
		   Log.e(TAG, "onServiceDisconnected "+componentName);
	       mBluetoothLeService = null;
	   }
	};

	//Listener plug point for state changes
	public class RBLStateListenerMgr {
		private Vector<RBLService.RBLStateListener> listeners;
		private Activity activity_for_ui_thread;

		/**
		 * The activity must remove the listeners via onPause() or this class will hold a permanent reference
		 * to it.
		 * @param ui_thread_activity	the activity whose UI thread receives the state update calls.
		 */
		public RBLStateListenerMgr(Activity ui_thread_activity) {
			listeners = new Vector<RBLService.RBLStateListener>();
			activity_for_ui_thread = ui_thread_activity;
		}
		public void addListener(RBLService.RBLStateListener listener) {
			listeners.add(listener);
		}
		public void removeListener(RBLService.RBLStateListener listener) {
			listeners.remove(listener);
		}
		
		/**
		 * Listeners run later on the activity's UI thread, so this returns before any listener has
		 * been called.
		 */
		protected synchronized void stateChanged(final RBLService.State oldState, final RBLService.State newState) {
			this.activity_for_ui_thread.runOnUiThread(
					new Runnable() {
					    @Override
					    public void run() {
							Log.i(TAG, "Changing state to " + String.valueOf(newState));
							for (RBLService.RBLStateListener l : listeners)
								l.onRBLStateChanged(oldState, newState);
					    }
					}
				);
		}
	}

	public synchronized RBLService.State getState() {
		if (mBluetoothLeService != null) {
			return mBluetoothLeService.getState();
		}
		// With no bound service, the state is reported as DISCONNECTED.
		return RBLService.State.DISCONNECTED;
	}

	/**
	 * @param bytes_to_send - message to send through to the FCU via BT
	 * @return true if success, false otherwise
	 */
	@Override
	public synchronized boolean write(byte[] bytes_to_send) {
		// Nothing is sent unless the service is bound and in SERVICES_AVAILABLE.
		if (mBluetoothLeService == null || mBluetoothLeService.getState() != RBLService.State.SERVICES_AVAILABLE) {
			Log.e(TAG, "Cannot transmit when not connected.");
			return false;
		}

		BluetoothGattCharacteristic transmit_characteristic = mBluetoothLeService.getTransmitCharacteristic();
		if (transmit_characteristic == null) {
			Log.e(TAG, "Cannot transmit when the transmit chraracteristic is unavailable.");
			return false;
		}
		boolean status = true;
		
		// Send the message in chunks of at most 20 bytes.
		int current_byte_index = 0;
		// Chunking example: 45 bytes go out as 20, 20 and a final 5. Exactly 20 bytes skip the
		// loop and go in one write. An empty array still makes one write of zero bytes.
		int remaining_bytes = bytes_to_send.length;
		final int BLUETOOTH_MAX_TRANSMIT_BYTES_AT_ONCE = 20; 
		// Stops after the first failed chunk, so the later chunks are never sent.
		while (remaining_bytes > BLUETOOTH_MAX_TRANSMIT_BYTES_AT_ONCE && status) {
			byte[] this_subarray = Arrays.copyOfRange(bytes_to_send, current_byte_index, current_byte_index+BLUETOOTH_MAX_TRANSMIT_BYTES_AT_ONCE);
			transmit_characteristic.setValue(this_subarray);
			status &= mBluetoothLeService.asyncWriteCharacteristic(transmit_characteristic);
			if (!status) {
				Log.e(TAG, "At least one bluetooth service write failed, so we're skipping the remaining ones...");
			}
			current_byte_index += BLUETOOTH_MAX_TRANSMIT_BYTES_AT_ONCE;
			remaining_bytes -= BLUETOOTH_MAX_TRANSMIT_BYTES_AT_ONCE;
			
			// The characteristic is fetched again from the service before each following chunk.
			transmit_characteristic = mBluetoothLeService.getTransmitCharacteristic();
		}
		
		if (status) {
			byte[] this_subarray = Arrays.copyOfRange(bytes_to_send, current_byte_index, bytes_to_send.length);
			transmit_characteristic.setValue(this_subarray);
			status &= mBluetoothLeService.asyncWriteCharacteristic(transmit_characteristic);
			if (!status) {
				Log.e(TAG, "Final bluetooth characteristic write failed.");
			}
			return status;
		}
		return false;
	}
	
	/**
	 * @return true if we are connected and can send messages, false otherwise
	 */
	@Override
	public synchronized boolean isAvailable() {
		// Same conditions write() needs, plus a transmit characteristic being present.
		return (mBluetoothLeService != null
				&& mBluetoothLeService.getState() == RBLService.State.SERVICES_AVAILABLE 
				&& mBluetoothLeService.getTransmitCharacteristic() != null);
	}
	
	/**
	 * Receives byte arrays.
	 */
	public interface ByteArrayReceiver {
		public void receive(byte[] byte_array);
	}
	public ByteArrayReceiver receiver;

	
}
