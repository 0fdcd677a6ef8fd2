package com.fennovio.wa_client.fcu.model;

/**
 * Any object that can be registered as the recipient for a message via the MessageQueue.
 */
public interface MessageRecipient {

    /**
     * This will be called by the message queue whenever a message for this recipient is received.
     * @param message The incoming message to be received.
     */
    public void receiveMessage(byte[] message);

    /**
     * Reset the recipient after a communication failure.
     */
    public void resetOnFailure();

}
