package com.fennovio.wa_client.fcu.model;

/**
 * This interface is for object which have state that is
 * somehow determined by remote interactions.
 * @see RemoteStatefulMixin for a mixin class that manages the tracked state.
 */
public interface RemoteStateful {
	
	/**
	 * The mixin starts in UNKNOWN unless another initial state is given.
	 */
	enum State {
		UNKNOWN,
		CURRENT,
		UPDATING,
		ERROR,
	}
	
	/**
	 * Called after every state change, with the object whose state changed.
	 */
	public static interface ChangeListener {
		public void stateChanged(RemoteStateful rt);
	}
	
	/**
	 * Get the current state of this object.
	 * @return the current state
	 */
	public State getState();
	
	/**
	 * Add a state change listener to listen for further changes.
	 * The listener will not be added if it's present (determined by
	 * equality).
	 * @param rscl
	 */
	public void addStateChangeListener(ChangeListener rscl);
	
	/**
	 * Remove a state change listener if it is present (determined by
	 * equality). Does nothing otherwise.
	 * @param rscl
	 */
	public void removeStateChangeListener(ChangeListener rscl);
	
	
}
