package com.fennovio.wa_client.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.fennovio.wa_client.BluetoothActivity;
import com.fennovio.wa_client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * Starts the app in its host, Robolectric, with the FCU stand-in in range and saved as the current
 * device; saves a PNG of each of the seven pages under target/screens and prints the status line.
 * Run with: mvn test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class RunApp {

	@Test
	public void start() throws Exception {
		FcuStandIn fcu = new FcuStandIn("Wolverine", "00:11:22:AA:BB:CC");
		AppHost.saveDevice(fcu.address);
		AppHost host = new AppHost();
		final BluetoothActivity activity = host.start();
		final TextView status = (TextView) activity.findViewById(R.id.main_status);
		AppHost.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return status.getText().toString().contains("SERVICES_AVAILABLE");
			}
		}, 10000);
		AppHost.waitUntil(new Callable<Boolean>() { public Boolean call() { return false; } }, 1500);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager_main);
		File dir = new File("target/screens");
		dir.mkdirs();
		View root = activity.getWindow().getDecorView();
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page, false);
			AppHost.idle();
			root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
			root.layout(0, 0, root.getWidth(), root.getHeight());
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File(dir, "page-" + page + ".png");
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Saved " + file + " (" + pager.getAdapter().getPageTitle(page) + ")");
		}
		System.out.println("Status line: " + status.getText());
	}
}
