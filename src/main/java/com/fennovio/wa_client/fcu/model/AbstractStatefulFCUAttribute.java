package com.fennovio.wa_client.fcu.model;

import android.util.Log;

import java.util.Arrays;

/**
 * A basic shared process for attributes to ensure mutual exclusion for 
 * updates to the attribute and state synchronization.  The "state" must
 * have both their set and get operations synchronized.
 */
public abstract class AbstractStatefulFCUAttribute implements RemoteStateful, ImprovedMessageRecipient, ImprovedAsyncMessageQueue.MessageUnsentHandler, QueryableState {
	protected RemoteStatefulMixin state_mixin = new RemoteStatefulMixin(this);
	/**
	 * Counts sends still waiting for a reply. Each send is matched by one receiveMessage or one
	 * messageUnsent decrement.
	 */
	private int pending_state_changes = 0; // only handles new state messages if there aren't any pending state changes
	private ImprovedAsyncMessageQueue asyncMessageQueue = null;
	
	@Override
	public synchronized void resetInternalState() {
		Log.v(getUniqueTag(), "connection to FCU lost - resetting internal state to "+RemoteStateful.State.UNKNOWN);
		// Cleared on reset, so replies after a reconnect are not discarded on account of sends
		// made before it.
		pending_state_changes = 0;
		setState(RemoteStateful.State.UNKNOWN);
	}
	private String getUniqueTag() {
		return "Attribute :: "+getAttributeName();
	}
	public synchronized void setMessageQueue(ImprovedAsyncMessageQueue queue) {
		this.asyncMessageQueue = queue;
		registerAttributeRecipient(asyncMessageQueue);
	}

	/**
	 * Queues the message for sending to the FCU and marks the attribute as updating.
	 */
	protected synchronized void sendStateMessageToFCU(final byte[] message, final String id_prefix) {
		assert asyncMessageQueue != null;
		Log.d(getUniqueTag(), "Requesting state change message send to FCU: " + Arrays.toString(message));

		// Counted before the message is queued, so the counter already covers this send when its
		// reply or failure arrives.
		pending_state_changes += 1;		
		Log.v(getUniqueTag(), "PENDING state changes++ == "+pending_state_changes);		
		
		asyncMessageQueue.sendMessage(message, id_prefix, this);
		
		// The state stays UPDATING until a reply is handled.
		setState(RemoteStateful.State.UPDATING);
	}

	@Override
	public synchronized void receiveMessage(byte[] new_state, String id_prefix) {
		// Floors at zero, so unsolicited messages never drive the count negative.
		if (pending_state_changes > 0) {
			pending_state_changes -= 1;
		}
		Log.v(getUniqueTag(), " rsc: PENDING state changes-- == "+pending_state_changes);

		// Only the reply to the latest send is applied. Example: two quick sends, so the first
		// reply is discarded and the second is handled.
		if (pending_state_changes == 0) {
			Log.d(getUniqueTag(), "New state is "+new String(new_state));
			
			// check for errors.
			String error_msg = WAProtocol.checkForError(new_state);
			if (error_msg != null) {
				// ERROR is set first, but handleIncomingStateMessage still runs afterwards and may
				// change the state again.
				setState(RemoteStateful.State.ERROR);
			}
			handleIncomingStateMessage(new_state);
		} else {
			Log.w(getUniqueTag(), "Discarding state change "+new String(new_state)+" b/c pending changes ==  " + pending_state_changes);
		}

	}
	
	@Override
	public synchronized void messageUnsent(byte[] lost_message, String id_prefix, int num_attempts) {
		Log.d(getUniqueTag(), "Failed to send message "+WAProtocol.getPrintableStringFromMessage(lost_message)+" after "+num_attempts+" attempts.");
		// Releases the count for the lost send, so the reply to a later send is not held back.
		pending_state_changes -= 1;
	}

	/***   ------------	Passthroughs to the Mixin	------------  ***/
	@Override
	public void addStateChangeListener(RemoteStateful.ChangeListener scl) {
		state_mixin.addListenerToMixin(scl);
	}
	@Override
	public void removeStateChangeListener(RemoteStateful.ChangeListener scl) {
		state_mixin.removeListenerFromMixin(scl);
	}

	/**
	 * Since this class is QueryableState, the following method is required by design.
	 */
	@Override
	public synchronized RemoteStateful.State getState() {
		return state_mixin.getMixinManagedState();
	}
	
	protected synchronized void setState(RemoteStateful.State state) {
		state_mixin.changeState(state);
	}
	
	/**
	 * @return a human-readable name of the attribute.
	 */
	abstract protected String getAttributeName();

	/**
	 * @param message	the incoming message that should be handled.
	 */
	abstract protected void handleIncomingStateMessage(byte[] message);

	/**
	 * Registers this attribute as a recipient on the given queue.
	 * @param asyncMessageQueue
	 */
	abstract protected void registerAttributeRecipient(ImprovedAsyncMessageQueue asyncMessageQueue);
}
