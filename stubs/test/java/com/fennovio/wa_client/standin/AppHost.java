package com.fennovio.wa_client.standin;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.fennovio.wa_client.BluetoothActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app, as Android would under Robolectric: the application, then
 * BluetoothActivity through its lifecycle, with an FCU stand-in in range.
 */
public class AppHost {

	public static final String PREFS = "com.fennovio.wa_client";
	public static final String DEVICE_KEY = "PREFS_PREFERRED_DEVICE_ADDRESS";

	public ActivityController<BluetoothActivity> controller;
	public BluetoothActivity activity;

	/** Saves the address as the current device, as an earlier run of the app would have. */
	public static void saveDevice(String address) {
		RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.edit().putString(DEVICE_KEY, address).commit();
	}

	public BluetoothActivity start() {
		controller = Robolectric.buildActivity(BluetoothActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/** Runs what is due on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread until the condition holds or the time, in real milliseconds, is up. */
	public static boolean waitUntil(Callable<Boolean> condition, long timeout_ms) throws Exception {
		long end = System.nanoTime() + timeout_ms * 1000000L;
		while (System.nanoTime() < end) {
			idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(20);
		}
		idle();
		return condition.call();
	}
}
