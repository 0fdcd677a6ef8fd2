package com.fennovio.wa_client.fcu.model;

/**
 * A QueryableState can be told to make a single asynchronous send of a message to the FCU without incurring any blocking of he current thread.
 */
public interface QueryableState {

    /**
     * Request a query of the state attribute. This is the failsafe method of updating the state.
     * It can also be used if the attribute is perceived to be in an ERROR state, as a means of clearing it.
     */
    public void requestStateQuery();

    /**
     * Reset the internal state of the model to unknown, so that it must be determined again through an asynchronous transaction with the FCU.
     */
    public void resetInternalState();
}
