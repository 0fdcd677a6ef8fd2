/*
 * Keeps the state and listener list for a RemoteStateful owner, and passes that owner to every
 * listener on each change. changeState and the add and remove methods lock the mixin, so listeners
 * run while that lock is held. The volatile state lets getMixinManagedState read without the lock.
 * Adding a listener that is already present by equals is logged and ignored.
 */
package com.fennovio.wa_client.fcu.model;

import android.util.Log;

import java.util.Vector;

public class RemoteStatefulMixin {

	public static final String TAG = RemoteStatefulMixin.class.getSimpleName();
	
	private RemoteStateful rs;
	private volatile RemoteStateful.State managed_state = RemoteStateful.State.UNKNOWN;
	private Vector<RemoteStateful.ChangeListener> listeners = new Vector<RemoteStateful.ChangeListener>();

	public RemoteStatefulMixin(RemoteStateful rs, RemoteStateful.State initial_state) {
		this.rs = rs;
		this.managed_state = initial_state;
	}
	
	public RemoteStatefulMixin(RemoteStateful rs) {
		this(rs, RemoteStateful.State.UNKNOWN);
	}

	public RemoteStateful.State getMixinManagedState() {
		return managed_state;
	}

	public synchronized void changeState(RemoteStateful.State new_state) {
		Log.v(TAG, " changing state from " + managed_state + " to " + new_state + " and notifying " + listeners.size());
		managed_state = new_state;
		for(RemoteStateful.ChangeListener rscl : listeners) {
			rscl.stateChanged(rs);
		}
	}

	public synchronized void addListenerToMixin(RemoteStateful.ChangeListener rscl) {
		if(listeners.contains(rscl)) {
			Log.e(TAG, "Trying to re-add listener that is already present!");
		} else {
			listeners.add(rscl);
		}
	}

	public synchronized void removeListenerFromMixin(RemoteStateful.ChangeListener rscl) {
		listeners.remove(rscl);
	}


}
