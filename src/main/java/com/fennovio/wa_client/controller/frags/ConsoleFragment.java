/*
 * Debug console that shows the recent messages sent to and received from the server, lets the user
 * type raw commands, and mirrors every message to three TCP sockets on the local host. The message
 * queue calls receiveIncomingMessage and receiveOutgoingMessage. These censor sensitive payloads,
 * queue the bytes for the network thread and the text for the UI, wake the network thread and post
 * a refresh to the UI thread. The network thread is started in onCreate and stopped by a flag in
 * onDestroy; it drains the byte queues about every ten seconds, or at once when interrupted. The
 * UI refresh moves the queued text into the adapter-backed lists, each capped at 100 entries.
 */
package com.fennovio.wa_client.controller.frags;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.fennovio.wa_client.BluetoothActivity;
import com.fennovio.wa_client.R;
import com.fennovio.wa_client.fcu.model.ImprovedAsyncMessageQueue;
import com.fennovio.wa_client.fcu.model.WAProtocol;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ConsoleFragment extends Fragment implements ImprovedAsyncMessageQueue.ConsoleListener {

    public static final String TAG= ConsoleFragment.class.getSimpleName();

    private BluetoothActivity bluetoothActivity;


    private EditText command_text;
    private Button cmd_button;
    private ListView outgoing_commands_listview;
    private ListView incoming_messages_listview;
    private SimpleAdapter outgoing_adapter;
    private SimpleAdapter incoming_adapter;

    /**
     * Strings waiting to be moved into the list adapters on the UI thread; filled from whatever
     * thread delivers messages.
     */
    private Vector<String> undisplayed_outgoing_commands=new Vector<>();
    private Vector<String> undisplayed_incoming_messages=new Vector<>();

    /**
     * Backing data of the two SimpleAdapters; each map holds one entry under CONSOLE_ENTRY, and
     * new entries are only added inside the UI-thread refresh.
     */
    private List<Map<String,String>> outgoing_map_list=new ArrayList<>();
    private List<Map<String,String>> incoming_map_list=new ArrayList<>();

    /**
     * Raw message bytes waiting for the network thread; the combined list holds formatted text
     * lines for both directions.
     */
    private Vector<byte []> out_logging_list=new Vector<>();
    private Vector<byte []> in_logging_list=new Vector<>();
    private Vector<byte []> combined_logging_list=new Vector<>();


    private Thread network_logging_thread;

    /**
     * Volatile so the network thread sees onDestroy's stop request on its next loop check.
     */
    private volatile boolean kill_network_thread=false;
    private Socket out_logging_socket;
    private Socket in_logging_socket;
    private Socket combined_logging_socket;

    private OutputStream out_log_stream;
    private OutputStream in_log_stream;
    private OutputStream combined_log_stream;
    private int socket_connect_attempts=0;

    /**
     * Closes a logging socket, and its stream with it, before it is replaced or when the thread ends.
     */
    private static void closeQuietly(Socket socket){
        try{
            if (socket!=null) socket.close();
        }
        catch(IOException ioex){
        }
    }

    /**
     * Opens the incoming-message socket on local port 5006. The stream is cleared first so it
     * stays null if the connection fails, and the old socket is closed before being replaced.
     */
    private void setupIncomingMessagesSocket(){
        in_log_stream=null;
        try{
            closeQuietly(in_logging_socket);
            in_logging_socket=new Socket(InetAddress.getLocalHost(), 5006);
            in_log_stream=in_logging_socket.getOutputStream();
        }
        catch(IOException ioex){
        }
        socket_connect_attempts++;
    }

    /**
     * Same as the incoming setup, for outgoing messages on port 5005.
     */
    private void setupOutgoingMessagesSocket(){
        out_log_stream=null;
        try{
            closeQuietly(out_logging_socket);
            out_logging_socket=new Socket(InetAddress.getLocalHost(), 5005);
            out_log_stream=out_logging_socket.getOutputStream();
        }
        catch(IOException ioex){
        }
        socket_connect_attempts++;

    }

    /**
     * Same again for the combined log on port 5007.
     */
    private void setupCombinedMessagesSocket(){
        combined_log_stream=null;
        try{
            closeQuietly(combined_logging_socket);
            combined_logging_socket =new Socket(InetAddress.getLocalHost(), 5007);
            combined_log_stream=combined_logging_socket.getOutputStream();
        }
        catch(IOException ioex){
        }
        socket_connect_attempts++;

    }

    /**
     * Starts the logging thread only when none is running. The null check here and the thread's
     * own reset of network_logging_thread both hold out_logging_list, so the check never
     * interleaves with a finishing thread setting the field back to null.
     */
    private synchronized void startNetworkThread(){
        synchronized(out_logging_list){
            if (network_logging_thread==null){
                Log.e(TAG,"trying to start network thread...");
                // Reset before starting so a restart after an earlier onDestroy does not exit at
                // once.
                kill_network_thread=false;
                network_logging_thread=new Thread(){
                    @Override
                    public void run() {
                        setupIncomingMessagesSocket();
                        setupOutgoingMessagesSocket();
                        setupCombinedMessagesSocket();
                        // Each pass flushes the three queues in turn and reconnects any stream
                        // that is null, so a listener that starts later on the host is picked up
                        // within one pass.
                        while (!kill_network_thread){
                            if (out_log_stream!=null){
                                synchronized (out_logging_list){
                                    while (out_logging_list.size()>0){
                                        try{
                                            // remove(0) drains in arrival order; on a write
                                            // failure the socket is rebuilt and the loop breaks,
                                            // leaving the rest for the next pass.
                                            out_log_stream.write(out_logging_list.remove(0));
                                        }
                                        catch(IOException ioex){
                                            setupOutgoingMessagesSocket();
                                            break;
                                        }
                                    }
                                }
                            }
                            else{
                                setupOutgoingMessagesSocket();
                            }
                            if (in_log_stream!=null){
                                synchronized(in_logging_list){
                                    while (in_logging_list.size()>0){
                                        try{
                                            // Each incoming message is written after a single 0
                                            // byte, so the port 5006 stream is a sequence of
                                            // 0-prefixed messages.
                                            in_log_stream.write(0);
                                            in_log_stream.write(in_logging_list.remove(0));
                                        }
                                        catch(IOException ioex){
                                            setupIncomingMessagesSocket();
                                            break;
                                        }
                                    }
                                }
                            }
                            else{
                                setupIncomingMessagesSocket();
                            }
                            if (combined_log_stream !=null){
                                synchronized (combined_logging_list){
                                    while (combined_logging_list.size()>0){
                                        try{
                                            combined_log_stream.write(combined_logging_list.remove(0));
                                            // Combined entries are text lines, so each one ends
                                            // with a newline.
                                            combined_log_stream.write('\n');
                                        }
                                        catch(IOException ioex){
                                            setupCombinedMessagesSocket();
                                            break;
                                        }
                                    }
                                }
                            }
                            else{
                                setupCombinedMessagesSocket();
                            }
                            try{
                                // Sleeps up to ten seconds between passes. The receive methods
                                // interrupt it so new messages are flushed at once; the interrupt
                                // only ends the sleep and the loop carries on.
                                Thread.sleep(10000);
                            }
                            catch(InterruptedException iex){
                                Log.v(TAG,"Console network streaming debug thread is being interrupted.");
                            }
                        } //end while kill_network_thread==false
                        // Once the stop flag is seen, all three sockets are closed and the field
                        // is cleared under the same lock as startNetworkThread, which allows a
                        // later start.
                        closeQuietly(in_logging_socket);
                        closeQuietly(out_logging_socket);
                        closeQuietly(combined_logging_socket);
                        synchronized (out_logging_list){
                            network_logging_thread=null;
                        }
                    }

                };
                network_logging_thread.start();
            }

        }

    }

    /**
     * Counts onCreate calls across all instances and is never lowered, so the warning flags a
     * second console fragment created in the same process.
     */
    private static int frag_count=0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        frag_count++;
        if (frag_count>1){
            Log.w(TAG,"Console fragment count: "+frag_count);
        }
        startNetworkThread();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(TAG,"Console Fragment being destroyed.");
        // Only raises the flag; the thread notices it after its current sleep, up to about ten
        // seconds later unless a new message interrupts it first.
        kill_network_thread=true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bluetoothActivity=(BluetoothActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG,"Creating ConsoleFragment view.");

        View returnView=inflater.inflate(R.layout.console,container,false);

        bluetoothActivity=(BluetoothActivity)getActivity();
        outgoing_commands_listview=(ListView)returnView.findViewById(R.id.outgoing_commands_listview);
        incoming_messages_listview=(ListView)returnView.findViewById(R.id.incoming_messages_listview);

        // Both adapters read the map lists directly, so entries are added to those lists on the UI
        // thread and followed by notifyDataSetChanged.
        outgoing_adapter=new SimpleAdapter(
             getActivity()
            ,outgoing_map_list
            ,R.layout.console_list_item
            ,new String[]{CONSOLE_ENTRY}
            ,new int[]{R.id.console_list_item}
        );

        outgoing_commands_listview.setAdapter(outgoing_adapter);

        incoming_adapter=new SimpleAdapter(
             getActivity()
            ,incoming_map_list
            ,R.layout.console_list_item
            ,new String[]{CONSOLE_ENTRY}
            ,new int[]{R.id.console_list_item}
        );
        incoming_messages_listview.setAdapter(incoming_adapter);


        cmd_button=(Button)returnView.findViewById(R.id.cmd_button);
        command_text=(EditText)returnView.findViewById(R.id.command_text);

        cmd_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String newtext=command_text.getText().toString().trim();
                // The trimmed text must be non-empty and the activity known; the text bytes are
                // wrapped by generateMsg and sent through the activity's queue with both further
                // arguments null.
                if (newtext.length()>0 && bluetoothActivity!=null){
                    bluetoothActivity.getAsyncMessageQueue().sendMessage(
                         WAProtocol.generateMsg(newtext.getBytes())
                        ,null
                        ,null
                    );
                }
            }

        });

        incoming_messages_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                try{
                    // Long-pressing an incoming entry copies its text to the clipboard; position
                    // indexes incoming_map_list directly because the adapter shows that list in
                    // order.
                    Map<String,String> map=incoming_map_list.get(position);
                    String msg_text=map.get(CONSOLE_ENTRY);
                    ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("command", msg_text);
                    clipboard.setPrimaryClip(clip);
                }
                catch(ClassCastException ccex){
                    Log.e(TAG,ccex.getMessage(),ccex);
                }
                return true;
            }

        });

        outgoing_commands_listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long-pressing an outgoing entry puts its text back in the command box for
                // editing or resending.
                Map<String,String> map=outgoing_map_list.get(position);
                String msg_text=map.get(CONSOLE_ENTRY);
                command_text.setText(msg_text);
                return true;
            }
        });

        command_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Enabled for any non-empty text, even whitespace only; such input trims to
                // nothing, so a click then sends nothing.
                cmd_button.setEnabled(command_text.getText().toString().length()>0);
            }
        });
        // Disabled until an edit makes the watcher check the text.
        cmd_button.setEnabled(false);
        return returnView;

    }

    private static final String CONSOLE_ENTRY="ENTRY";

    @Override
    public void onStart() {
        super.onStart();
        bluetoothActivity=(BluetoothActivity)getActivity();
        // Shows any messages that arrived while the fragment was stopped or before the activity
        // was known.
        refreshMessagesOnUIThread(bluetoothActivity);
    }

    /**
     * Does nothing without an activity, so strings queued before then wait for the next call, such
     * as onStart.
     */
    private void refreshMessagesOnUIThread(Activity activity){
        if (activity!=null){
            Log.v(TAG,"Kicking off console refresh runnable on UI thread...");
            activity.runOnUiThread(new Runnable(){
                public void run(){
                    Log.v(TAG,"entered console refresh runnable on UI thread!");
                    // Moves each pending string into the list and drops the oldest while more than
                    // 100 remain; for example, the 101st message removes the first, leaving
                    // entries 2 to 101.
                    synchronized (undisplayed_incoming_messages){
                        while (undisplayed_incoming_messages.size()>0){
                            String msg=undisplayed_incoming_messages.remove(0);
                            HashMap<String,String> map=new HashMap<>();
                            map.put(CONSOLE_ENTRY,msg);
                            incoming_map_list.add(map);
                            while (incoming_map_list.size()>100){
                                incoming_map_list.remove(0);
                            }
                            incoming_adapter.notifyDataSetChanged();
                        }
                    }

                    synchronized(undisplayed_outgoing_commands){
                        while (undisplayed_outgoing_commands.size()>0){
                            String cmd=undisplayed_outgoing_commands.remove(0);
                            HashMap<String,String> map=new HashMap<>();
                            map.put(CONSOLE_ENTRY,cmd);
                            outgoing_map_list.add(map);
                            while(outgoing_map_list.size()>100){
                                outgoing_map_list.remove(0);
                            }
                            outgoing_adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void receiveIncomingMessage(byte[] message_bytes) {
        // Empty messages are dropped entirely and appear in no log.
        if (message_bytes.length>0){
            // Sensitive messages are censored before any logging, so neither the sockets nor the
            // screen see the original bytes.
            if (WAProtocol.isMessageSensitive(message_bytes)){
                Log.d(TAG,"Censoring sensitive message");
                message_bytes= WAProtocol.censorSensitiveMessage(message_bytes);
            }
            Log.d(TAG,"Logging INCOMING message from server "+ WAProtocol.getPrintableStringFromMessage(message_bytes));

            // The bytes and the combined line are queued under the lock the network thread holds
            // while draining this list. The combined line is " <  " plus the printable text plus
            // the byte array, e.g. "[65, 66]" for bytes 65 and 66.
            synchronized (in_logging_list){
                in_logging_list.add(message_bytes);
                combined_logging_list.add(
                        (" <  "+WAProtocol.getPrintableStringFromMessage(message_bytes)
                                +" "+Arrays.toString(message_bytes)).getBytes()
                );
                // Interrupting cuts the network thread's sleep short so the message is flushed
                // promptly.
                if (network_logging_thread!=null){
                    network_logging_thread.interrupt();
                }
            }

            synchronized (undisplayed_incoming_messages){
                undisplayed_incoming_messages.add(WAProtocol.getPrintableStringFromMessage(message_bytes));
            }


            refreshMessagesOnUIThread(bluetoothActivity);
        }
    }

    @Override
    public void receiveOutgoingMessage(byte[] message_bytes) {
        // Mirrors receiveIncomingMessage for outgoing traffic, except that combined lines start
        // with ">>> " and the raw bytes go to the port 5005 queue without a 0-byte prefix.
        if (message_bytes.length>0){
            if (WAProtocol.isMessageSensitive(message_bytes)){
                Log.d(TAG,"Censoring sensitive message");
                message_bytes=WAProtocol.censorSensitiveMessage(message_bytes);
            }
            Log.d(TAG,"Logging message OUTGOING to server "+ WAProtocol.getPrintableStringFromMessage(message_bytes));

            synchronized (out_logging_list){
                out_logging_list.add(message_bytes);
                combined_logging_list.add(
                        (">>> "+WAProtocol.getPrintableStringFromMessage(message_bytes)
                                +" "+Arrays.toString(message_bytes)).getBytes()
                );
                if (network_logging_thread!=null){
                    network_logging_thread.interrupt();
                }
            }
            synchronized (undisplayed_outgoing_commands){
                undisplayed_outgoing_commands.add(WAProtocol.getPrintableStringFromMessage(message_bytes));
            }
            refreshMessagesOnUIThread(bluetoothActivity);
        }

    }

}
