package com.fennovio.wa_client.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.fennovio.wa_client.fcu.bluetooth.RBLService;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the FCU, the fire control unit this app configures; the device itself can't be had
 * here. It rides on Robolectric's Bluetooth shadows: it advertises to the app's LE scans, accepts
 * the app's GATT connection, offers the serial service that RBLService looks for, and answers the
 * frames the app writes from what it holds (settings, EEPROM, passkey, locks) and its own clock.
 */
public class FcuStandIn {

	public static final String PASSKEY_ERROR = "ERR_PK_INVLD";
	private static final String PASSKEY_COMMANDS = "=ABDKRZzLScx";
	private static final int MAX_NOTIFY_BYTES = 20;

	public final String name;
	public final String address;
	private final BluetoothDevice device;
	private final Handler radio = new Handler(Looper.getMainLooper());
	private final long clock_start_ms = SystemClock.elapsedRealtime();

	// What the FCU holds.
	public final byte[] eeprom = new byte[1024];
	public volatile String passkey = "";
	public volatile int dwell = 7000, burst = 3, rate = 20, voltage = 7400;
	public volatile long shots = 1234;
	public volatile long setup_key = 0, unlock_code = 0;
	/** A busy FCU: it takes frames in but answers none. */
	public volatile boolean silent = false;
	private long cumulative_start = 0;

	// The link.
	private boolean in_range = true;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app_callback;
	private BluetoothGattCharacteristic receive;
	private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
	/** Every frame payload received, in order, with the passkey still in it. */
	public final List<String> received = new Vector<String>();

	public FcuStandIn(String name, String address) {
		this.name = name;
		this.address = address;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice shadow_device = shadowOf(device);
		shadow_device.setName(name);
		shadow_device.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt new_gatt) {
				accept(new_gatt);
			}
		});
		putEeprom(0x40, 0x01020304L, 4);
		System.arraycopy(name.getBytes(StandardCharsets.US_ASCII), 0, eeprom, 0x80, Math.min(10, name.length()));
		eeprom[0x9D] = 2;
		putEeprom(0x90, 5, 2); eeprom[0x92] = 10;
		putEeprom(0x93, 0xFFFF, 2); eeprom[0x95] = 30;
		putEeprom(0xE0, 120, 2);
		putEeprom(0xE8, 30 * 60, 4);
		putEeprom(0xEC, 120 * 60, 4);
		advertise();
	}

	/** Hands this device to every LE scan that runs, once a second. */
	private void advertise() {
		if (in_range) {
			byte[] record = ("\u0000\u0009" + name).getBytes(StandardCharsets.US_ASCII);
			record[0] = (byte) (name.length() + 1);
			for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
					shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
				callback.onLeScan(device, -60, record);
			}
		}
		radio.postDelayed(new Runnable() {
			@Override
			public void run() {
				advertise();
			}
		}, 1000);
	}

	private void accept(BluetoothGatt new_gatt) {
		gatt = new_gatt;
		app_callback = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new Radio());
		BluetoothGattService service = new BluetoothGattService(RBLService.SERIAL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		receive = new BluetoothGattCharacteristic(RBLService.RECEIVE_CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		receive.addDescriptor(new BluetoothGattDescriptor(RBLService.CLIENT_CONFIGURATION,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		BluetoothGattCharacteristic transmit = new BluetoothGattCharacteristic(RBLService.TRANSMIT_CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(receive);
		service.addCharacteristic(transmit);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).allowCharacteristicNotification(receive);
		if (in_range) {
			restore();
		}
	}

	/** The FCU goes out of range: the app sees the link drop. */
	public void drop() {
		in_range = false;
		if (gatt != null) {
			shadowOf(gatt).notifyDisconnection(address);
		}
	}

	/** The FCU is back in range: the link comes back a moment later. */
	public void restore() {
		in_range = true;
		radio.post(new Runnable() {
			@Override
			public void run() {
				if (in_range && gatt != null) {
					shadowOf(gatt).notifyConnection(address);
				}
			}
		});
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	/** Seconds the FCU has counted toward its locks, from its own clock. */
	public long cumulativeSeconds() {
		return cumulative_start + (SystemClock.elapsedRealtime() - clock_start_ms) / 1000;
	}

	public long absoluteLockEnd() { return getEeprom(0x50, 4); }
	public long codeLockEnd() { return getEeprom(0x54, 4); }

	public void putEeprom(int address, long value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			eeprom[address + i] = (byte) (value >> (8 * i));
		}
	}

	public long getEeprom(int address, int bytes) {
		long value = 0;
		for (int i = bytes - 1; i >= 0; i--) {
			value = (value << 8) | (eeprom[address + i] & 0xFF);
		}
		return value;
	}

	/** Sits between the app's GATT callback and the shadow: sees each write the app makes. */
	private class Radio extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
			app_callback.onConnectionStateChange(g, status, state);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app_callback.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			app_callback.onDescriptorWrite(g, descriptor, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			byte[] written = characteristic.getValue();
			app_callback.onCharacteristicWrite(g, characteristic, status);
			for (byte b : written) {
				if (b != 0) {
					rx.write(b);
				} else if (rx.size() > 0) {
					byte[] frame = rx.toByteArray();
					rx.reset();
					if ((frame[0] & 0xFF) == frame.length - 1) {
						answer(Arrays.copyOfRange(frame, 1, frame.length));
					}
				}
			}
		}
	}

	private synchronized void answer(byte[] payload) {
		String msg = new String(payload, StandardCharsets.ISO_8859_1);
		received.add(msg);
		if (silent) {
			return;
		}
		char cmd = msg.charAt(0);
		String args = msg.substring(1);
		if (PASSKEY_COMMANDS.indexOf(cmd) >= 0) {
			if (!args.startsWith(passkey)) {
				reply(errorPrefix(cmd, args) + PASSKEY_ERROR);
				return;
			}
			args = args.substring(passkey.length());
		}
		reply(execute(cmd, args));
		if (cmd == 'Z') {
			radio.post(new Runnable() {
				@Override
				public void run() {
					drop();
				}
			});
		}
	}

	/** The prefix an error reply carries: the command, or for '=' also the address and length. */
	private static String errorPrefix(char cmd, String args) {
		if (cmd == '=') {
			for (int p = 0; p + 4 <= args.length(); p++) {
				if (args.charAt(p + 3) * 2 == args.length() - p - 4) {
					return "=" + args.substring(p, p + 4);
				}
			}
		}
		return String.valueOf(cmd);
	}

	private String execute(char cmd, String args) {
		long cumulative = cumulativeSeconds();
		putEeprom(0x58, cumulative, 4);
		switch (cmd) {
			case 'r': return "r" + hex(rate, 2);
			case 'd': return "d" + hex(dwell, 4);
			case 'b': return "b" + hex(burst, 4);
			case 's': return "s" + hex(shots, 8);
			case 'V': return "V" + hex(voltage, 4);
			case 'R': rate = (int) parse(args); return "R" + hex(rate, 2);
			case 'D': dwell = (int) parse(args); return "D" + hex(dwell, 4);
			case 'B': burst = (int) parse(args); return "B" + hex(burst, 4);
			case 'l': return "l" + hex(Math.max(0, Math.max(absoluteLockEnd(), codeLockEnd()) - cumulative), 8);
			case 'L':
				putEeprom(0x50, cumulative + parse(args), 4);
				return "L" + args;
			case 'K':
				passkey = args;
				return "K" + passkey;
			case 'z':
			case 'Z':
				return String.valueOf(cmd);
			case 'S':
				setup_key = parse(args);
				return "S";
			case 'C':
				if (args.length() < 24 || setup_key == 0 || parse(args.substring(0, 8)) != setup_key) {
					return "CERR_SETUP_KEY";
				}
				setup_key = 0;
				unlock_code = parse(args.substring(8, 16));
				putEeprom(0x54, cumulative + getEeprom(0xE8, 4), 4);
				return "C" + args;
			case 'U':
				if (codeLockEnd() <= cumulative || parse(args) != unlock_code) {
					return "UERR_CODE";
				}
				putEeprom(0x54, cumulative, 4);
				return "U";
			case 'x':
				if (codeLockEnd() <= cumulative) {
					return "xERR_NO_LOCK";
				}
				putEeprom(0x54, codeLockEnd() + parse(args), 4);
				return "x";
			case '?':
			case '=': {
				int ee_address = Integer.parseInt(args.substring(0, 3), 16);
				int length = args.charAt(3);
				if (cmd == '=') {
					for (int i = 0; i < length; i++) {
						eeprom[ee_address + i] = (byte) parse(args.substring(4 + 2 * i, 6 + 2 * i));
					}
					if (ee_address == 0x80) {
						shadowOf(device).setName(new String(eeprom, 0x80, 10, StandardCharsets.US_ASCII).trim());
					}
				}
				StringBuilder data = new StringBuilder();
				for (int i = 0; i < length; i++) {
					data.append(hex(eeprom[ee_address + i] & 0xFF, 2));
				}
				return cmd + args.substring(0, 4) + data;
			}
			default:
				return cmd + "ERR_UNKNOWN_CMD";
		}
	}

	private static long parse(String hex) {
		return Long.parseLong(hex, 16);
	}

	private static String hex(long value, int digits) {
		return String.format("%0" + digits + "X", value);
	}

	/** Sends one frame to the app as notifications of at most 20 bytes. */
	private void reply(String message) {
		byte[] payload = message.getBytes(StandardCharsets.ISO_8859_1);
		byte[] frame = new byte[payload.length + 2];
		frame[0] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 1, payload.length);
		for (int i = 0; i < frame.length; i += MAX_NOTIFY_BYTES) {
			byte[] chunk = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + MAX_NOTIFY_BYTES));
			receive.setValue(chunk);
			app_callback.onCharacteristicChanged(gatt, receive, chunk);
		}
	}
}
