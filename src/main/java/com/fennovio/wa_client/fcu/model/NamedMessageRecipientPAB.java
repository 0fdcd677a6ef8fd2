package com.fennovio.wa_client.fcu.model;

import java.util.Collection;
import java.util.HashMap;

/**
 * The recipient registry allows the queue to know who to send an incoming message to.
 * Each prefix maps to the named ImprovedMessageRecipients that were registered with it.
 */
public class NamedMessageRecipientPAB extends MessagePrefixAddressBook<HashMap<String, ImprovedMessageRecipient>>{



    /**
     * Registering again under the same name replaces the earlier recipient. A null recipient is
     * stored as a placeholder.
     */
    public synchronized void putNamedMessageRecipient(final String prefix_key, final ImprovedMessageRecipient recipient, final String recipient_name){
        assert prefix_key != null;
        HashMap<String, ImprovedMessageRecipient> _recipients_map = getAddresseeForPrefix(prefix_key);
        if(_recipients_map == null){
            _recipients_map = new HashMap<String, ImprovedMessageRecipient>();
            setAddresseeForPrefix(prefix_key, _recipients_map);
        }
        _recipients_map.put(recipient_name, recipient);
    }

    /**
     * Get the NamedMessageReceipient associated with the given MessagePrefix
     * @param prefix_key prefix for messages for the given NamedMessage Receipient to receive.
     * @return The Collection of all NamedMessageRecipients that were registered with the given prefix.
     */
    public synchronized Collection<ImprovedMessageRecipient> getRecipientsForPrefix(String prefix_key){
        final HashMap<String, ImprovedMessageRecipient> _recipients = getAddresseeForPrefix(prefix_key);
        // The result is a view backed by the map, so later registrations under this prefix appear
        // in it. Null means the prefix was never registered.
        return _recipients != null ? _recipients.values() : null;
    }

}
