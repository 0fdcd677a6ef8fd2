package com.fennovio.wa_client.fcu.model;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;

/**
 * An Address book is used to associate prefix codes with arbitrary addressee. A message prefix is understood as a sequence of characters that can be used to uniquely identify an incoming message. In a human readable context, messages start with characters as prefixes: HXB1 C1, STC1, etc., or for better clarity, ?HXB1, =STC1, HXB1?, HVI?, HVI=.
 */
public class MessagePrefixAddressBook<T> {

    public static final String TAG = MessagePrefixAddressBook.class.getSimpleName();

    /**
     * This only ever grows, and it caps the prefix lengths tried when matching a message.
     */
    private int longest_address = 0;

    private final HashMap<String, T> addressee_prefix_registry;

    public MessagePrefixAddressBook(){
        addressee_prefix_registry = new HashMap<String, T>();
    }

    /**
     * @param prefix The prefix/address of the messages for the given MessageRecipient to receive.
     * @param addressee The addressee to receive incoming messages.
     * @return the prior addressee
     */
    public synchronized T setAddresseeForPrefix(String prefix, T addressee){
        // Assertions only run when enabled. Otherwise a null prefix fails at prefix.length()
        // below.
        assert prefix != null;
        assert addressee != null;
        if(prefix.length() > longest_address)
            longest_address = prefix.length();
        Log.v(TAG, "Registering addressee for prefix: " + prefix + " (raw bytes = " + Arrays.toString(prefix.getBytes()) + ")");
        // The previous addressee is read before the put so that it can be returned, or null if the
        // prefix is new.
        final T prior_addressee = getAddresseeForPrefix(prefix);
        addressee_prefix_registry.put(prefix, addressee);
        return prior_addressee;
    }

    /**
     * @param prefix The prefix/address to use to get the registered MessageRecipients with the given prefix. If you call this with a message prefix, you may not get the message recipient you are expecting. This is because a prefix map can use overlapping prefixes and register different recipients at different levels of the number of bytes of the prefix that can be used to map out that prefix.
     * @return A message recipient registered directly with the given prefix. This will never search for keys that are substrings of this string, and have another registered MessageRecipient.
     */
    public synchronized T getAddresseeForPrefix(String prefix){
        return addressee_prefix_registry.get(prefix);
    }

    /**
     * Get the longest prefix key stored in the registry that the given message starts with.
     * @param message The incoming message bytes.
     * @return The longest matching registered prefix, or null if none matches.
     */
    public synchronized String getLongestKnownPrefixInMessage(byte[] message){
        assert message != null;

        String prefix;
        //Get the most unique (longest) prefix known by the registry, then fall back on increasingly smaller prefixes.
        for(int prefix_length = message.length < longest_address ? message.length : longest_address; prefix_length > 0; --prefix_length){
            prefix = new String(Arrays.copyOfRange(message, 0, prefix_length));
            Log.v(TAG, "Looking for prefix (of length " + prefix_length + "): " + prefix + " == " + Arrays.toString(prefix.getBytes()));
            final T recipient = addressee_prefix_registry.get(prefix);
            // A prefix mapped to null is treated as unregistered.
            if(recipient != null)
                return prefix;
        }
        return null;
    }

}
