package com.fennovio.wa_client.fcu.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;
import java.util.UUID;

/**
 * Bound service that holds the GATT link to one FCU. It connects to the address it is given,
 * finds the FCU's serial service, turns on notifications of its receive characteristic and only
 * then reports SERVICES_AVAILABLE. State changes go to the connection manager's stateMgr and
 * received bytes to its receiver.
 */
public class RBLService extends Service {

	private static final String TAG = RBLService.class.getSimpleName();

	public static final UUID SERIAL_SERVICE = UUID.fromString("713d0000-503e-4c75-ba94-3148f18d941e");
	/** Notifies the bytes the FCU sends. */
	public static final UUID RECEIVE_CHARACTERISTIC = UUID.fromString("713d0002-503e-4c75-ba94-3148f18d941e");
	/** Written with the bytes the app sends. */
	public static final UUID TRANSMIT_CHARACTERISTIC = UUID.fromString("713d0003-503e-4c75-ba94-3148f18d941e");
	public static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public enum State {
		DISCONNECTED,
		CONNECTED,
		SERVICES_AVAILABLE,
	}

	public interface RBLStateListener {
		public void onRBLStateChanged(State oldState, State newState);
	}

	public class LocalBinder extends Binder {
		public RBLService getService() {
			return RBLService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private RBLServiceConnectionManager manager = null;
	private volatile State state = State.DISCONNECTED;
	private String device_address = null;
	private volatile BluetoothGatt gatt = null;
	private BluetoothGattCharacteristic transmit_characteristic = null;
	/** Chunks waiting for the write before them to finish; GATT takes one write at a time. */
	private final LinkedList<byte[]> pending_writes = new LinkedList<byte[]>();
	private boolean writing = false;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		closeGatt();
	}

	public void setRBLServiceConnectionManager(RBLServiceConnectionManager manager) {
		this.manager = manager;
	}

	public State getState() {
		return state;
	}

	private void setState(State new_state) {
		State old_state = state;
		state = new_state;
		Log.i(TAG, "State " + old_state + " -> " + new_state);
		if (manager != null) {
			manager.stateMgr.stateChanged(old_state, new_state);
		}
	}

	/**
	 * Connects to the device at this address, dropping the link to any other. A null address,
	 * as when no device is saved yet, connects to nothing.
	 */
	public void setDeviceAddressAndConnect(String address) {
		if (address == null || (address.equals(device_address) && gatt != null)) {
			return;
		}
		closeGatt();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Log.e(TAG, "No bluetooth adapter.");
			return;
		}
		device_address = address;
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// autoConnect: the link comes back by itself when the FCU is in range again.
		gatt = device.connectGatt(this, true, gattCallback);
	}

	/**
	 * State changes run the listeners, which lock the connection manager, so no lock of this
	 * service is held around them.
	 */
	private void closeGatt() {
		BluetoothGatt old_gatt = gatt;
		if (old_gatt != null) {
			synchronized (this) {
				gatt = null;
				transmit_characteristic = null;
			}
			old_gatt.disconnect();
			old_gatt.close();
			if (state != State.DISCONNECTED) {
				setState(State.DISCONNECTED);
			}
		}
	}

	public synchronized BluetoothGattCharacteristic getTransmitCharacteristic() {
		return transmit_characteristic;
	}

	/**
	 * Queues the characteristic's current value for writing, after any writes still under way.
	 * @return false if there is no link to write to
	 */
	public synchronized boolean asyncWriteCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (gatt == null || transmit_characteristic == null) {
			return false;
		}
		pending_writes.add(characteristic.getValue().clone());
		if (!writing) {
			writeNext();
		}
		return true;
	}

	private synchronized void writeNext() {
		byte[] next = pending_writes.poll();
		writing = next != null && gatt != null && transmit_characteristic != null;
		if (writing) {
			transmit_characteristic.setValue(next);
			if (!gatt.writeCharacteristic(transmit_characteristic)) {
				Log.e(TAG, "Characteristic write failed; dropping queued writes.");
				pending_writes.clear();
				writing = false;
			}
		}
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (g != gatt) {
				return;
			}
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				setState(State.CONNECTED);
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				synchronized (RBLService.this) {
					transmit_characteristic = null;
					pending_writes.clear();
					writing = false;
				}
				setState(State.DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattService service = g.getService(SERIAL_SERVICE);
			if (g != gatt || status != BluetoothGatt.GATT_SUCCESS || service == null) {
				Log.e(TAG, "The FCU's serial service was not found.");
				return;
			}
			BluetoothGattCharacteristic receive = service.getCharacteristic(RECEIVE_CHARACTERISTIC);
			BluetoothGattCharacteristic transmit = service.getCharacteristic(TRANSMIT_CHARACTERISTIC);
			if (receive == null || transmit == null) {
				Log.e(TAG, "The FCU's serial characteristics were not found.");
				return;
			}
			synchronized (RBLService.this) {
				transmit_characteristic = transmit;
			}
			g.setCharacteristicNotification(receive, true);
			BluetoothGattDescriptor descriptor = receive.getDescriptor(CLIENT_CONFIGURATION);
			if (descriptor == null) {
				setState(State.SERVICES_AVAILABLE);
			} else {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				g.writeDescriptor(descriptor);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			if (g == gatt && getTransmitCharacteristic() != null && CLIENT_CONFIGURATION.equals(descriptor.getUuid())) {
				setState(State.SERVICES_AVAILABLE);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			writeNext();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
			receive(value);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			receive(characteristic.getValue());
		}

		private void receive(byte[] value) {
			if (manager != null && manager.receiver != null && value != null) {
				manager.receiver.receive(value);
			}
		}
	};
}
