package com.fennovio.wa_client;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConsoleTest extends AppTestBase {

	/** A listener on this machine that keeps what the app streams to one port. */
	private static class Listener extends Thread {
		final ServerSocket server;
		final ByteArrayOutputStream got = new ByteArrayOutputStream();

		Listener(int port) throws Exception {
			server = new ServerSocket(port, 5, InetAddress.getLocalHost());
			setDaemon(true);
			start();
		}

		@Override
		public void run() {
			try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
				int b;
				while ((b = in.read()) >= 0) {
					synchronized (got) {
						got.write(b);
					}
				}
			} catch (Exception e) {
				// closed
			}
		}

		String text() {
			synchronized (got) {
				return new String(got.toByteArray(), StandardCharsets.ISO_8859_1);
			}
		}
	}

	@Test
	public void sendsTypedCommandsListsCensoredTrafficAndStreamsItToLocalPorts() throws Exception {
		Listener out = new Listener(5005), in = new Listener(5006), both = new Listener(5007);
		try {
			startConnected();
			View console = page(3);
			ListView outgoing = (ListView) console.findViewById(R.id.outgoing_commands_listview);
			ListView incoming = (ListView) console.findViewById(R.id.incoming_messages_listview);
			assertTrue(until(() -> outgoing.getAdapter().getCount() > 5));
			assertTrue(items(outgoing).contains("{ENTRY=Kxxxx}"));
			assertTrue(items(incoming).contains("{ENTRY=Kxxxx}"));

			((EditText) console.findViewById(R.id.command_text)).setText(" V ");
			console.findViewById(R.id.cmd_button).performClick();
			assertTrue(until(() -> items(outgoing).endsWith("{ENTRY=V}") && items(incoming).endsWith("{ENTRY=V1CE8}")));

			assertTrue(until(() -> out.text().contains("\u0001V\u0000")
					&& in.text().contains("\u0000V1CE8")
					&& both.text().contains(">>> V [1, 86, 0]\n")
					&& both.text().contains(" <  V1CE8 [86, 49, 67, 69, 56]\n")));
			assertTrue(!out.text().contains(fcu.passkey) && !both.text().contains(fcu.passkey));

			incoming.getOnItemLongClickListener().onItemLongClick(incoming, incoming.getChildAt(0), incoming.getCount() - 1, 0);
			ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			assertEquals("V1CE8", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		} finally {
			out.server.close();
			in.server.close();
			both.server.close();
		}
	}

	private static String items(ListView list) {
		StringBuilder all = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			all.append(list.getAdapter().getItem(i));
		}
		return all.toString();
	}
}
