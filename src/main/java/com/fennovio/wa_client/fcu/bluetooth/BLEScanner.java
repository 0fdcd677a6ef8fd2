package com.fennovio.wa_client.fcu.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Runs one timed LE scan at a time on the default adapter.
 */
public class BLEScanner {

	private static final String TAG = BLEScanner.class.getSimpleName();

	/**
	 * A LeScanCallback that is also told when the scan starts and ends.
	 */
	public interface StartEndLeScanCallback extends BluetoothAdapter.LeScanCallback {
		public void scanStarted();
		public void scanEnded();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean scanning = false;

	public BLEScanner(Activity activity) {
	}

	public synchronized boolean isScanning() {
		return scanning;
	}

	/**
	 * Starts a scan that stops by itself after the given time; does nothing while one runs.
	 */
	public synchronized void scan(long scan_ms, final StartEndLeScanCallback callback) {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (scanning || adapter == null || !adapter.isEnabled()) {
			Log.w(TAG, "Not scanning: already scanning, or bluetooth is off.");
			return;
		}
		if (!adapter.startLeScan(callback)) {
			Log.e(TAG, "LE scan could not start.");
			return;
		}
		scanning = true;
		callback.scanStarted();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				adapter.stopLeScan(callback);
				synchronized (BLEScanner.this) {
					scanning = false;
				}
				callback.scanEnded();
			}
		}, scan_ms);
	}
}
