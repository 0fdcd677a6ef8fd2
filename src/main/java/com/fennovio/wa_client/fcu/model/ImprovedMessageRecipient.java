package com.fennovio.wa_client.fcu.model;

/**
 * Receiver interface that will receive new messages delivered to it via the MessageQueue.
 */
public interface ImprovedMessageRecipient {

    /**
     * This will be called by the ImprovedAsyncMessageQueue whenever a message for this recipient is received.
     * @param message The incoming message read from the queue.
     * @param response_id_prefix The known prefix the incoming message was matched with.
     */
    public void receiveMessage(byte[] message, String response_id_prefix);


}
