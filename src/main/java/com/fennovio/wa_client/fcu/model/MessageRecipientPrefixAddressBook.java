/*
 * Keeps a list of MessageRecipients for each message prefix, creating the list the first time a
 * prefix is registered.
 */
package com.fennovio.wa_client.fcu.model;

import java.util.ArrayList;
import java.util.List;

public class MessageRecipientPrefixAddressBook extends MessagePrefixAddressBook<List<MessageRecipient>>{

    public synchronized void addRecipientForPrefix(String prefix, MessageRecipient recipient){
        List<MessageRecipient> _recipients = getAddresseeForPrefix(prefix);
        if(_recipients == null){
            _recipients = new ArrayList<MessageRecipient>();
            setAddresseeForPrefix(prefix, _recipients);
        }
        // The list is held by reference in the registry, so adding here updates it; the contains
        // check keeps a recipient listed once per prefix.
        if(! _recipients.contains(recipient))
            _recipients.add(recipient);
    }

}
