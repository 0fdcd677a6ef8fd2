package com.fennovio.wa_client;

import android.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fennovio.wa_client.controller.VectorFragmentPagerAdapter;
import com.fennovio.wa_client.standin.AppHost;
import com.fennovio.wa_client.standin.FcuStandIn;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;

/** Starts the whole app from its launcher activity against the FCU stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected FcuStandIn fcu;
	protected final AppHost host = new AppHost();
	protected BluetoothActivity activity;

	/** Starts the app with the stand-in saved as the current device; waits for its services. */
	protected BluetoothActivity startConnected() throws Exception {
		fcu = new FcuStandIn("Wolverine", "00:11:22:AA:BB:CC");
		AppHost.saveDevice(fcu.address);
		activity = host.start();
		assertTrue(until(() -> status().equals("Wolverine is SERVICES_AVAILABLE")
				&& !text(activity.findViewById(R.id.navi_voltage)).isEmpty()
				&& fcu.received.contains("?0E0\u0002")));
		return activity;
	}

	@After
	public void stopApp() {
		if (host.controller != null) {
			host.controller.pause().stop().destroy();
		}
	}

	protected boolean until(Callable<Boolean> condition) throws Exception {
		return AppHost.waitUntil(condition, 8000);
	}

	/** How often the stand-in has received this frame payload. */
	protected int count(String message) {
		int n = 0;
		for (String received : fcu.received.toArray(new String[0])) {
			n += received.equals(message) ? 1 : 0;
		}
		return n;
	}

	protected String status() {
		return text(activity.findViewById(R.id.main_status));
	}

	protected static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Shows the page and returns the view of its fragment. */
	protected View page(int index) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager_main);
		pager.setCurrentItem(index, false);
		AppHost.idle();
		Fragment fragment = ((VectorFragmentPagerAdapter) pager.getAdapter()).getItem(index);
		return fragment.getView();
	}
}
