/*
 * Checks that the handler the app installs for uncaught exceptions logs only the first crash,
 * under the AndroidLogger tag with app version, FCU version and a device ID, then forwards that
 * same exception to the handler that was the default before the app started.
 */
package com.fennovio.wa_client;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CrashLogTest extends AppTestBase {

	private static final List<Throwable> passed_on = new Vector<Throwable>();

	@BeforeClass
	public static void platformHandler() {
		// Installed before the app starts, so the app's handler finds it as the previous default
		// and forwards to it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passed_on.add(e));
	}

	@Test
	public void theFirstUncaughtExceptionIsLoggedWithVersionsAndDeviceThenPassedOn() throws Exception {
		startConnected();
		Thread.UncaughtExceptionHandler app_handler = Thread.getDefaultUncaughtExceptionHandler();
		IllegalStateException crash = new IllegalStateException("boom");
		app_handler.uncaughtException(Thread.currentThread(), crash);
		// The second call must neither log again nor be forwarded, so both counts below stay at
		// one.
		app_handler.uncaughtException(Thread.currentThread(), new IllegalStateException("again"));

		List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("AndroidLogger");
		assertEquals(1, logged.size());
		String message = logged.get(0).msg;
		assertTrue(message, message.startsWith("App version: 1.0, FCU version: 1020304, Device ID:"));
		assertTrue(message.contains("crashed with java.lang.IllegalStateException: boom"));
		assertEquals(1, passed_on.size());
		assertTrue(passed_on.get(0) == crash);
	}
}
