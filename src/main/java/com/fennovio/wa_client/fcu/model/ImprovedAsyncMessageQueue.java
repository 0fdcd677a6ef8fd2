package com.fennovio.wa_client.fcu.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fennovio.wa_client.fcu.bluetooth.AsyncByteMessageServerOutput;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Holds outgoing messages and sends them from one background thread, started in the constructor.
 * Several queued messages are joined into one write. Messages that expect a response wait for it,
 * are resent when it times out, and are dropped after MAX_FAILED_ATTEMPTS sends.
 */
public class ImprovedAsyncMessageQueue {

    /**
     * The logger tag of the class, set to the name of the class in code.
     */
    public static final String TAG = ImprovedAsyncMessageQueue.class.getSimpleName();


    /**
     * The maximum number of pending messages at once before it will stop writing messages until
     * one is removed from the pending_queue. todo: This and MAX_PENDING_RESPONSE_MS should be working in tandem, since if MAX_PENDING_RESPONSES is hit, no messages will retry and be taken out of the response queue.
     */
    private int MAX_PENDING_RESPONSES = 5;
    private long MAX_PENDING_RESPONSE_MS = 2000; //2 seconds
    private int MAX_FAILED_ATTEMPTS = 4; //give up after a message has been retried this many times.
    private long WRITE_THREAD_SLEEP_MS = 400;
    private int MAX_COALESCED_MESSAGE_BYTES = 20;

    /**
     * The necessary outgoing interface for the message queue to send out messages, via a
     * bluetooth.
     */
    private AsyncByteMessageServerOutput output_stream;


    /**
     * The object for storing all meta information about an incoming message recipient, and for
     * retrieving response recipients given the incoming message.
     */
    private NamedMessageRecipientPAB recipients_registry;

    /**
     * The queue of messages that are pending being sent.
     */
    private Vector<MessageTuple> pending_send_queue;

    /**
     * The recipients awaiting a response to their messages. Messages are moved from the
     * pending_send_queue to the pending_response_queue once they are sent. If a response comes back
     * then it is removed.
     */
    private Vector<MessageTuple> pending_response_queue;

    /**
     * During the creation of a coalesced message, accumulate the messages to add to this byte array.
     */
    ByteArrayOutputStream coalesced_msg;

    /**
     * The write thread keeps looping while this flag is true; stop() clears it.
     */
    private volatile boolean message_queue_alive;

    /**
     * The asynchronous timed loop that checks if messages have timed out
     */
    private AsyncSendMessageThread async_write_thread;

    public ImprovedAsyncMessageQueue(AsyncByteMessageServerOutput out_s){
        recipients_registry = new NamedMessageRecipientPAB();
        pending_send_queue = new Vector<MessageTuple>();
        // This is only the starting capacity. The limit of MAX_PENDING_RESPONSES is enforced in
        // the write loop.
        pending_response_queue = new Vector<MessageTuple>(MAX_PENDING_RESPONSES);
        message_queue_alive = true;
        async_write_thread = new AsyncSendMessageThread();
        coalesced_msg = new ByteArrayOutputStream();
        output_stream = out_s;
        async_write_thread.start();
    }

    /**
     * Ends the send thread after its current pass, for a queue that is no longer used.
     */
    public void stop(){
        message_queue_alive = false;
        async_write_thread.interrupt();
    }

    private ConsoleListener consoleListener = null;

    public void setConsoleListener(ConsoleListener consoleListener) {
        // A null argument is ignored, so this method cannot clear an existing listener.
        if(consoleListener != null)
            this.consoleListener = consoleListener;
    }

    /**
     * Register the input message prefix with the message recipient, so that it receives incoming messages with that prefix.
     * @param message_prefix A the prefix (first bytes) to a message that is expected to receive the output of the input message. This should never be null, unless you are doing some weird kind of stateless communication
     * @param message_recipient The message recipient to receive any input messages with this prefix.
     */
    public void registerRecipient(String message_prefix, ImprovedMessageRecipient message_recipient, String message_recipient_name){
        //todo: the initialization of recipients should be thread-safe, but not necessarily this long.
        synchronized (recipients_registry) {
            recipients_registry.putNamedMessageRecipient(message_prefix, message_recipient, message_recipient_name);
        }
    }

    /**
     * Register the input message prefix with the message recipient, so that it receives incoming messages with that prefix.
     * @param prefix_char A the prefix (first bytes) to a message that is expected to receive the output of the input message. This should never be null, unless you are doing some weird kind of stateless communication
     * @param message_recipient The message recipient to receive any input messages with this prefix.
     */
    public void registerRecipient(char prefix_char, ImprovedMessageRecipient message_recipient, String message_recipient_name){
        registerRecipient(String.valueOf(prefix_char), message_recipient, message_recipient_name);
    }

    public void flushAllQueues(){
        Log.v(TAG, "flushing all queues.");
        synchronized (pending_send_queue) {
            Log.i(TAG, "emptying send queue of size " + pending_send_queue.size());
            // The queue is copied and cleared before the handlers run, so every handler sees a
            // queue that is already empty.
            Vector<MessageTuple> notifyVector = new Vector<MessageTuple>(pending_send_queue);
            pending_send_queue.clear();
            for (MessageTuple messageTuple : notifyVector) {
                messageTuple.notifyUnsent();
            }
        }
        synchronized (pending_response_queue) {
            Log.i(TAG, "emptying response queue of size " + pending_response_queue.size());
            Vector<MessageTuple> notifyVector = new Vector<MessageTuple>(pending_response_queue);
            pending_response_queue.clear();
            for (MessageTuple messageTuple : notifyVector) {
                messageTuple.notifyUnsent();
            }
        }
    }

    /**
     * Submit the given message to the queue, where it will be sent out ASAP.
     * @param message the message byte array to be sent to the message recipient
     * @param id_prefix The prefix used to match responses to this message; null if no identifiable response is expected.
     * @param unsentHandler Notified if the message is dropped without a response.
     */
    public void sendMessage(byte[] message, String id_prefix, MessageUnsentHandler unsentHandler){
        assert message != null;
        if(message.length == 0)
            Log.w(TAG, "Tried to submit a zero-length message; it was not added to the send queue.");
        else {
            synchronized (pending_send_queue) {
                Log.d(TAG, "Adding message with prefix " + id_prefix + " to outgoing queue now of size " + (pending_send_queue.size() + 1));
                // A null recipient under the name "" lets getLongestKnownPrefixInMessage match the
                // response prefix, so the response can clear the pending entry. Delivery skips
                // null recipients.
                synchronized (recipients_registry) {
                    if (id_prefix != null && recipients_registry.getRecipientsForPrefix(id_prefix) == null)
                        recipients_registry.putNamedMessageRecipient(id_prefix, null, ""); //Adding a messageRecipient as null to the registry just warns the recipient registry that a response is expected.
                }
                pending_send_queue.add(new MessageTuple(message, id_prefix, unsentHandler));
            }
            //Tell the queue to check to send this message asap.
            async_write_thread.interrupt();
        }
    }

    /**
     * Submit the given message to the queue, where it will be sent out ASAP.
     * @param message the message byte array to be sent to the message recipient
     * @param id_prefix The single character prefix used to match responses to this message.
     * @param unsentHandler Notified if the message is dropped without a response.
     */
    public void sendMessage(byte[] message, char id_prefix, MessageUnsentHandler unsentHandler){
        sendMessage(message, String.valueOf(id_prefix), unsentHandler);
    }

    public interface MessageUnsentHandler{
        public void messageUnsent(byte[] message, String id_prefix, int attempts);
    }

    //A potential interface for listening to io.
    public interface ConsoleListener {
        public void receiveIncomingMessage(byte[] message);
        public void receiveOutgoingMessage(byte[] message);
    }

    /**
     * The means by which the BluetoothClientThread will send incoming messages to this message queue to be delivered to their
     * registered recipient.
     * @param incoming_messages The list of incoming messages to send to registered recipients.
     */
    public void deliverIncomingMessages(List<byte[]> incoming_messages){
        Log.v(TAG, "Delivering " + incoming_messages.size() + " incoming messages");
        for (final byte[] message : incoming_messages) {
            if(message.length == 0){
                Log.v(TAG, "Skipping message of length 0");
                continue;
            }
            if(consoleListener != null)
                consoleListener.receiveIncomingMessage(message);
            String known_prefix;
            //Get the longest known prefix matching the given incoming stream
            synchronized (recipients_registry) {
                // The longest match is used because registered prefixes can overlap, as with "?"
                // and a longer "?..." key.
                known_prefix = recipients_registry.getLongestKnownPrefixInMessage(message);
            }
            if(known_prefix != null){
                Log.d(TAG, "Matching known message prefix is " + known_prefix + " " + Arrays.toString(known_prefix.getBytes()));
                //Check if the prefix of this message matches any of the pending response Messages. If so, update that the response have been received by removing it from the pending response queue.
                synchronized (pending_response_queue){
                    for(Iterator<MessageTuple> response_iterator = pending_response_queue.iterator();
                            response_iterator.hasNext();){
                        MessageTuple mtuple = response_iterator.next();
                        Log.v(TAG, "Checking pending response message for match: " + mtuple);
                        // Only the oldest pending message with this prefix is cleared by one
                        // response. Others sharing the prefix keep waiting.
                        if(known_prefix.equals(mtuple.id_prefix)){
                            Log.d(TAG, "Received expected response for prefix " + known_prefix +
                                    " and message pending response after " + mtuple.attempts + " attempts and a most recent delay of " + mtuple.pending_response_since_timestamp_ms + " ms.");
                            response_iterator.remove();
                            break;
                        }
                    }
                }

                //Deliver the message to all recipients that have been registered for its known prefix.
                Collection<ImprovedMessageRecipient> registered_recipients;
                synchronized (recipients_registry){
                    registered_recipients = recipients_registry.getRecipientsForPrefix(known_prefix);
                }

                if(registered_recipients != null) {
                    Log.d(TAG, "Sending received message "+ WAProtocol.getPrintableStringFromMessage(message) + " to " + registered_recipients.size() + " known recipients.");
                    //Send the incoming message to all matching recipients.
                    for (final ImprovedMessageRecipient recipient : registered_recipients) {
                        // Null entries are placeholders from sendMessage and receive nothing.
                        if (recipient != null)
                            recipient.receiveMessage(message, known_prefix);
                    }

                }
            } else {
                Log.e(TAG, "A message was received that matches no known message prefix, so it is being discarded. Its raw bytes are " + Arrays.toString(message) +" and its printable representation is "+ WAProtocol.getPrintableStringFromMessage(message));
            }
        }
        /**
         * Wake the write thread, since received responses may have made room in the pending response queue.
         */
        async_write_thread.interrupt();
    }

    /**
     * All requests have timeouts, so that we can determine when something goes wrong and what should be resent.
     */
    private class MessageTuple{
        public byte[] message;
        public String id_prefix;
        public MessageUnsentHandler unsentHandler;

        //Printable form of the message, for logging, with passkeys and unlock codes censored.
        public String printable_str;

        /**
         * Track the number of times this message has been without a response.
         */
        public int attempts = 0;

        /**
         * The time in milliseconds at which this message started waiting for a response.
         */
        public long pending_response_since_timestamp_ms = 0;

        public MessageTuple(byte[] message, String id_prefix, MessageUnsentHandler unsentHandler){
            this.message = message;
            this.id_prefix = id_prefix;
            this.unsentHandler = unsentHandler;
            printable_str = WAProtocol.getPrintableStringFromMessage(WAProtocol.censorSensitiveMessage(message));
            // This value only matters once the message is sent, and every send overwrites it.
            pending_response_since_timestamp_ms = System.currentTimeMillis();
        }

        /**
         * A human readable version of this tuple, for debugging purposes.
         */
        @Override
        public String toString(){
            return printable_str;
        }

        /**
         * The handler is cleared after use, so it is called at most once even when both a flush
         * and a timeout reach the same tuple. It is called on the main thread, since handlers
         * touch views: at once when already there, as a flush before a reset is, else posted.
         */
        public synchronized void notifyUnsent(){
            final MessageUnsentHandler handler = unsentHandler;
            final int attempts_made = attempts;
            if(handler == null)
                return;
            unsentHandler = null;
            Runnable tell = new Runnable() {
                @Override
                public void run() {
                    handler.messageUnsent(message, id_prefix, attempts_made);
                }
            };
            if(Looper.myLooper() == Looper.getMainLooper())
                tell.run();
            else
                new Handler(Looper.getMainLooper()).post(tell);
        }
    }

    /**
     * This class handles sending messages and checking for response timeouts, all from a single queue.
     * It loops for as long as the message queue is alive.
     */
    private class AsyncSendMessageThread extends Thread{

        @Override
        public void run(){
            while(message_queue_alive){
                /**
                 * Start of the block where the pending_response_queue is locked from editing at
                 * before the whole write-block finishes.
                 */
                synchronized (pending_response_queue){
                    /**
                     * Check for any messages that have failed wait responses on the pending response
                     * queue, and timeout them, either to retry them if they haven't failed too
                     * many times, or to drop completely.
                     */
                    final long current_timestamp = System.currentTimeMillis();
                    // The oldest entries are at the front because each one is appended at send
                    // time with the current time. The loop therefore stops at the first entry that
                    // has not timed out.
                    for(Iterator<MessageTuple> failed_pender = pending_response_queue.iterator();
                            failed_pender.hasNext();){
                        //Note: the pending_response_queue is stored in insertion order, (and this class is the only thing putting messages into the queue)
                        // we can check the longest pender in the list to see if it's timestamp qualifies it
                        // to be timed out, rather than checking every item. Of course, that assumes the last time after
                        // which a response can be received is always the same; it's not a design restriction, but it is a convenient property of timeouts.
                        // So we optimize it here with a break statement once we reach the first unfailed message.
                        final MessageTuple longest_pender = failed_pender.next();
                        // Example: a message sent at 1000 ms times out on the first pass after
                        // 3000 ms.
                        if(longest_pender.pending_response_since_timestamp_ms + MAX_PENDING_RESPONSE_MS < current_timestamp){
                            Log.w(TAG, "Message " + longest_pender + " has failed to receive a response after " + (current_timestamp - longest_pender.pending_response_since_timestamp_ms) + " milliseconds.");

                            /**
                             * Remove the timed out message from the pending response queue (block on the pending_response_queue as long as possible,
                             * because it is probably the most accessed queue).
                             */
                            failed_pender.remove();
                            /**
                             * If we haven't retried this message too many times, reinsert it into the pending send queue.
                             */
                            if(longest_pender.attempts < MAX_FAILED_ATTEMPTS){
                                //This can be deadlock dangerous, sending back and forth between pending_send_queue and pending_response_queue.
                                // No sync blocks one another. We recognize this might be a problem in the future.
                                synchronized (pending_send_queue){
                                    // Lock order is pending_response_queue, then
                                    // pending_send_queue, both here and in the send block below.
                                    // Code that holds both locks must take them in that same
                                    // order.
                                    Log.v(TAG, "Moving expired attempt from response queue to send queue (size " + (pending_send_queue.size() + 1) + "): " + longest_pender);
                                    pending_send_queue.add(longest_pender);
                                }
                            } else {
                                // attempts is increased on every send, so with a limit of 4 a
                                // message is sent at most four times before being dropped here.
                                Log.e(TAG, "A message has been attempted too many times (" + longest_pender.attempts + " and will not be retried.");
                                //Tell the unsentHandler that the message wasn't sent.
                                longest_pender.notifyUnsent();
                            }

                        } else {
                            //The remaining messages are newer, so none of them have timed out yet.
                            break;
                        }
                    }

                    /**
                     * Only send if not waiting on too many responses and the output is available.
                     */
                    if(pending_response_queue.size() < MAX_PENDING_RESPONSES
                            && output_stream.isAvailable()){
                        // Sending waits while MAX_PENDING_RESPONSES responses are outstanding.
                        // Timeouts above are the only way entries leave without a response, and
                        // flushAllQueues also clears them.
                        synchronized(pending_send_queue){
                            /**
                             * Coalesce some number of message byte streams, under the maximum message size, and send them all as one stream for efficiency reasons.
                             */
                            coalesced_msg = new ByteArrayOutputStream();
                            // This zero byte counts toward MAX_COALESCED_MESSAGE_BYTES.
                            coalesced_msg.write(0); //Leading zero byte ahead of the coalesced messages.
                            int messages_coalesced = 0;
                            List<MessageTuple> coalesced_tuples = new ArrayList<MessageTuple>();
                            for(Iterator<MessageTuple> it = pending_send_queue.iterator();
                                    coalesced_msg.size() + 1 < MAX_COALESCED_MESSAGE_BYTES
                                            && it.hasNext();){
                                // The first message is always taken, even if it is larger than the
                                // limit, so an oversized message cannot block the queue. A later
                                // message that does not fit is skipped and stays queued, and a
                                // smaller one behind it may go first. Example: 1 + 12 = 13 bytes,
                                // a 9-byte message (22) is skipped, and a 5-byte one (18) is
                                // added. The passkey is injected on each attempt, while the tuple
                                // keeps the bytes without it.
                                final MessageTuple next_msg = it.next();
                                //Add a passkey byte if it is a passkey cmd
                                final byte[] passkey_injected_msg = WAProtocol.injectPasskeyIfPasskeyCmd(WAProtocol.static_passkey, next_msg.message);
                                //If it is not the first message (which could be a message of longer length than the maximum coalesced message length), then we must have room to add the message.
                                if(messages_coalesced != 0 && passkey_injected_msg.length + coalesced_msg.size() > MAX_COALESCED_MESSAGE_BYTES)
                                    continue;
                                Log.v(TAG, "Coalescing message " + next_msg);
                                coalesced_msg.write(passkey_injected_msg, 0, passkey_injected_msg.length);
                                coalesced_tuples.add(next_msg);
                                ++messages_coalesced;
                            }

                            //If at least one message was coalesced, send the coalesced message.
                            if(messages_coalesced > 0) {
                                Log.v(TAG, "Writing coalesced message of length " + coalesced_msg.size() + " to output stream.");
                                // A false return means nothing was sent, and the same tuples stay
                                // queued.
                                if (output_stream.write(coalesced_msg.toByteArray())) {
                                    //Log the time the messages left the queue.
                                    long sent_at = System.currentTimeMillis();
                                    //These messages were sent, put them into the pending response queue.
                                    for (int j = 0; j < messages_coalesced; ++j) {
                                        MessageTuple sent_message = coalesced_tuples.get(j);
                                        // MessageTuple does not override equals, so this removes
                                        // this exact tuple.
                                        pending_send_queue.remove(sent_message);
                                        Log.i(TAG, "Sent message " + sent_message);
                                        if(consoleListener != null)
                                            consoleListener.receiveOutgoingMessage(sent_message.message);
                                        if(sent_message.id_prefix != null) {
                                            // Only messages with an id prefix count attempts or
                                            // wait for a response. The others are finished once
                                            // written.
                                            sent_message.attempts+=1; //Increase the number of attempts we have made for this request.
                                            sent_message.pending_response_since_timestamp_ms = sent_at;
                                            pending_response_queue.add(sent_message);
                                        } else
                                            Log.v(TAG, "Not waiting for response, since no id prefix was provided, so the response will not be identifiable.");
                                    }
                                } else {
                                    //These messages were not sent, move them to the back of the pending send queue
                                    for (int j = 0; j < messages_coalesced; ++j) {
                                        MessageTuple unsent_message = coalesced_tuples.get(j);
                                        // Moving to the back lets other messages go first. A
                                        // failed write does not increase attempts, so it never
                                        // counts toward MAX_FAILED_ATTEMPTS.
                                        pending_send_queue.remove(unsent_message);
                                        Log.i(TAG, "size: " + (pending_send_queue.size() + 1) + " Failed to send message " + unsent_message);
                                        pending_send_queue.add(unsent_message);
                                    }
                                }
                            }
                            coalesced_msg.reset();
                        }
                    } else if(pending_response_queue.size() >= MAX_PENDING_RESPONSES)
                        Log.v(TAG, "Waiting on too many responses to send anything...");
                }
                /** End of block where the pending_response_queue is locked from editing...
                 * Wait a little bit to both give the FCU some time to breathe and let any input be processed first.
                 */
                try {
                    // Pacing between passes also bounds how late a timeout is noticed, to about
                    // 400 ms. Interrupts from sendMessage and deliverIncomingMessages shorten the
                    // wait.
                    Thread.sleep(WRITE_THREAD_SLEEP_MS);
                } catch (InterruptedException e) {
                    //If this has been interrupted, its probably because we've gotten some incoming message.
                    Log.v(TAG, "Message queue thread interrupted from sleep.");
                }
            }
            Log.e(TAG, "Exiting async message queue!");
        }
    }

}
